// Stand-in for the prayer-times API (api.aladhan.com) that the app calls: answers
// GET /timingsByAddress?address=<city>&method=2 with the day's times, computed here.
const http = require('http');
const adhan = require('adhan');
const cityTimezones = require('city-timezones');

const port = Number(process.env.PORT);

function badRequest(res) {
  res.writeHead(400, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify({ code: 400, status: 'BAD_REQUEST', data: 'Unable to geocode address.' }));
}

// The city is the address's text before any comma; of several matches, the most populous.
function placeCity(address) {
  const matches = cityTimezones.lookupViaCity(address.split(',')[0].trim());
  return matches.sort((a, b) => b.pop - a.pop)[0];
}

function timings(place, now) {
  const clock = new Intl.DateTimeFormat('en-GB', {
    timeZone: place.timezone, hour: '2-digit', minute: '2-digit', hourCycle: 'h23',
  });
  const [year, month, day] = now.toLocaleDateString('en-CA', { timeZone: place.timezone }).split('-').map(Number);
  const times = new adhan.PrayerTimes(new adhan.Coordinates(place.lat, place.lng),
    new Date(year, month - 1, day), adhan.CalculationMethod.NorthAmerica());
  const night = new adhan.SunnahTimes(times);
  return {
    Fajr: clock.format(times.fajr),
    Sunrise: clock.format(times.sunrise),
    Dhuhr: clock.format(times.dhuhr),
    Asr: clock.format(times.asr),
    Maghrib: clock.format(times.maghrib),
    Isha: clock.format(times.isha),
    Midnight: clock.format(night.middleOfTheNight),
  };
}

http.createServer((req, res) => {
  // A proxied request carries the full URL; a direct one only the path.
  const url = new URL(req.url, 'http://localhost');
  const address = url.searchParams.get('address');
  const place = req.method === 'GET' && url.pathname === '/timingsByAddress' && address && placeCity(address);
  if (!place) {
    badRequest(res);
    return;
  }
  res.writeHead(200, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify({ code: 200, status: 'OK', data: { timings: timings(place, new Date()) } }));
}).listen(port, () => console.log(`aladhan stand-in listening on port ${port}`));
