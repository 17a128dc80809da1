// Run by StoreReader on a store's search page once it has painted. Reads the product cards from
// the page's visible text by the card pattern of AppReader.parse: a short line with a price in
// dollars and cents takes the last clean title line before it; at most 6 items. The value of the
// script is the answer object itself, which evaluateJavascript hands on as JSON.
(function () {
  var PRICE = /\$\s?(\d{1,4}(?:,\d{3})*\.\d{2})/;
  var BAD = /sponsored|add to cart|delivery|pickup|shipping|rating|reviews|out of 5|stars|options|sign in|deals|see all|badge|best seller|^\d/i;
  var lines = document.body ? document.body.innerText.split('\n') : [];
  var items = [], lastTitle = null;
  for (var i = 0; i < lines.length && items.length < 6; i++) {
    var line = lines[i].replace(/\s+/g, ' ').trim();
    if (!line) continue;
    var m = PRICE.exec(line);
    if (m && line.length < 60) {
      if (lastTitle === null) continue;
      var price = parseFloat(m[1].replace(/,/g, ''));
      if (price > 0) items.push({title: lastTitle.substring(0, 100), price: price});
      lastTitle = null;
    } else if (line.length > 15 && line.length < 200 && line.indexOf('$') < 0 && !BAD.test(line)) {
      lastTitle = line;
    }
  }
  return items.length ? {ok: true, from: 'web', items: items} : {ok: false, why: 'none', items: []};
})();
