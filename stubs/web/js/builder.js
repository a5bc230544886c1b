/*
 * Stand-in for the product's builder page script (the script at browser.js.url). The program injects
 * it into every page of a builder tab (and, through control.js, into the wizard page). It defines the
 * window.syvifen_* functions the Java side calls (BuilderApi, CapturingHelper, HighlightingHelper,
 * PlaybackHelper) and calls Java back through the bridge function __callJavaApi(api, method,
 * callbackId, args...) (recording.onLoad / onAction / updateActions / selection / pressEnter).
 *
 * Conventions (what the Java side reads):
 * - XPaths are positional and lower case, e.g. /html[1]/body[1]/div[2]/text()[1]; runs of adjacent
 *   text nodes count as one text(). In a result-field capture (second argument of
 *   syvifen_captureSelection) they are relative to the highlighted result row that holds the
 *   selection (e.g. /td[2]/a[1]) and resultHTML is that row; otherwise they are absolute and
 *   resultHTML is the whole document.
 * - HTML is written like dom.NodeSerializer: lower-case names, attributes in "..." with & < > "
 *   escaped, text with & < > escaped, empty void elements as <br/>. syvifen_outerXHTML writes
 *   script/style content unescaped (it is parsed again by TagSoup).
 * - A regexp is applied to the serialized children of each XPath node; group 1 (if any) is the hit.
 * - Highlights are boxes in an overlay (an element marked data-syvifen-ui appended to <html>), so the
 *   page DOM, its XPaths and its XHTML stay as they were.
 * - Arguments to Java travel as JSON text (as jsbridge.ApiCall reads them); the calls are fire and
 *   forget (callback id ""), so they run on the scheduler, not inside the page's event.
 */
(function () {
  'use strict';
  var W = window, D = document;
  if (W.__syvifenBuilderScript) return;
  W.__syvifenBuilderScript = true;

  // ---------------------------------------------------------------- bridge
  var seq = 0;
  function bridgeFn() { return typeof __callJavaApi === 'function' ? __callJavaApi : null; }
  function toArg(v) { return JSON.stringify(v === undefined ? null : v); }
  function callJava(api, method, args, cb) {
    var f = bridgeFn(), id = '';
    if (!f) { if (cb) cb('No bridge function in this page', null); return; }
    if (cb) {
      id = 'syvifen' + (++seq) + '_' + new Date().getTime();
      (W.callJavaApiCallbacks = W.callJavaApiCallbacks || {})[id] = cb;
    }
    try {
      f.apply(W, [api, method, id].concat(args.map(toArg)));
    } catch (e) {
      if (cb) { W.callJavaApiCallbacks[id] = null; cb(String(e), null); } else if (W.console) console.error(e);
    }
  }
  var recording = {};
  ['onLoad', 'onAction', 'updateActions', 'selection', 'pressEnter'].forEach(function (m) {
    recording[m] = function () { callJava('recording', m, [].slice.call(arguments)); };
  });

  // ---------------------------------------------------------------- state
  var S = {
    capturing: false, mode: null, lazyAttrs: [], hover: null, hoverEl: null, helperEl: null,
    hidden: [], cssOff: [], results: [], lastSel: false, playback: null, loadSent: false,
    layers: { results: [], fields: [], single: [], hover: [], selection: [] }, docCache: null
  };
  function isHost() { return !!W.__syvifenHost; }
  function isTop() { try { return W.top === W; } catch (e) { return false; } }
  function norm(s) { return String(s == null ? '' : s).replace(/[\s\u00a0]+/g, ' ').trim(); }
  function isText(n) { return n && (n.nodeType === 3 || n.nodeType === 4); }
  function isUi(n) { return n && n.nodeType === 1 && n.hasAttribute('data-syvifen-ui'); }
  function nameOf(el) { return String(el.localName || el.nodeName).toLowerCase(); }
  function first(list) { return Array.isArray(list) ? list[0] : list; }
  function attrOwner(n) { return n && n.nodeType === 2 ? n.ownerElement : n; }
  function parseArg(v) {
    if (typeof v === 'string') { try { return JSON.parse(v); } catch (e) { return v; } }
    return v;
  }

  // ---------------------------------------------------------------- XPaths
  function step(n) {
    var i = 0, c;
    if (n.nodeType === 1) {
      var name = nameOf(n);
      for (c = n; c; c = c.previousSibling) if (c.nodeType === 1 && !isUi(c) && nameOf(c) === name) i++;
      return name + '[' + i + ']';
    }
    var inRun = false;
    for (c = n.parentNode.firstChild; c; c = c.nextSibling) {
      if (isText(c)) { if (!inRun) { i++; inRun = true; } } else inRun = false;
      if (c === n) break;
    }
    return 'text()[' + i + ']';
  }
  /** Path of n below root (exclusive); absolute (from /html[1]) when root is null. */
  function xpathOf(n, root) {
    var steps = [];
    for (; n && n !== root && n.nodeType !== 9; n = n.parentNode) {
      if (n.nodeType !== 1 && !isText(n)) return null;
      steps.unshift(step(n));
    }
    return '/' + steps.join('/');
  }
  function evalAll(xp, ctx) {
    var out = [];
    if (!xp) return out;
    try {
      var doc = ctx && ctx.nodeType === 9 ? ctx : (ctx ? ctx.ownerDocument : D);
      var r = doc.evaluate(xp, ctx || D, null, XPathResult.ORDERED_NODE_SNAPSHOT_TYPE, null);
      for (var i = 0; i < r.snapshotLength; i++) out.push(attrOwner(r.snapshotItem(i)));
    } catch (e) { /* not an XPath 1.0 expression the browser knows */ }
    return out;
  }
  function describe(el) {
    var d = nameOf(el), cl = norm(el.getAttribute('class'));
    if (el.id) d += '#' + el.id;
    if (cl) d += '.' + cl.split(' ').join('.');
    return d;
  }
  function ancestorsOf(n) {
    var out = [];
    for (var e = n.parentNode; e && e.nodeType === 1; e = e.parentNode) out.push(describe(e));
    return out;
  }

  // ---------------------------------------------------------------- serializer (as dom.NodeSerializer)
  var VOID = { area: 1, base: 1, br: 1, col: 1, embed: 1, hr: 1, img: 1, input: 1, keygen: 1, link: 1, meta: 1, param: 1, source: 1, track: 1, wbr: 1 };
  function esc(s, attr) {
    return s.replace(attr ? /[&<>"]/g : /[&<>]/g, function (c) {
      return c === '&' ? '&amp;' : c === '<' ? '&lt;' : c === '>' ? '&gt;' : '&quot;';
    });
  }
  /** points: [{node, offset, pos}] boundary points whose output position is recorded in pos. */
  function Ser(points, raw) { this.s = ''; this.points = points || []; this.texts = []; this.raw = !!raw; }
  Ser.prototype.mark = function (node, offset) {
    for (var i = 0; i < this.points.length; i++) {
      var p = this.points[i];
      if (p.node === node && p.offset === offset && p.pos < 0) p.pos = this.s.length;
    }
  };
  Ser.prototype.children = function (n) {
    var i = 0;
    for (var c = n.firstChild; c; c = c.nextSibling, i++) { this.mark(n, i); this.node(c); }
    this.mark(n, i);
  };
  Ser.prototype.node = function (n) {
    if (n.nodeType === 1) {
      if (isUi(n)) return;
      var name = nameOf(n), atts = n.attributes;
      this.s += '<' + name;
      for (var i = 0; i < atts.length; i++) {
        var a = atts[i];
        if (/^[A-Za-z_][-A-Za-z0-9_.]*$/.test(a.name) && !/^xmlns/i.test(a.name)) this.s += ' ' + a.name.toLowerCase() + '="' + esc(a.value, true) + '"';
      }
      if (!n.firstChild && VOID[name]) { this.s += '/>'; return; }
      this.s += '>';
      this.children(n);
      this.s += '</' + name + '>';
    } else if (isText(n)) {
      var v = n.nodeValue, start = this.s.length, parent = n.parentNode && n.parentNode.nodeType === 1 ? nameOf(n.parentNode) : '';
      var raw = this.raw && (parent === 'script' || parent === 'style');
      for (var j = 0; j < this.points.length; j++) {
        var p = this.points[j];
        if (p.node === n && p.pos < 0) p.pos = start + (raw ? p.offset : esc(v.slice(0, p.offset)).length);
      }
      this.s += raw ? v : esc(v);
      this.texts.push({ node: n, start: start, end: this.s.length, raw: raw });
    } else if (n.nodeType === 8) {
      this.s += '<!--' + n.nodeValue + '-->';
    }
  };
  function outerHtml(n) { var s = new Ser(); s.node(n); return s.s; }
  function docHtml() { return S.docCache || outerHtml(D.documentElement); }
  /** Raw offset in a text node for an offset in its escaped form. */
  function rawOffset(t, escOff) {
    var raw = t.node.nodeValue;
    if (t.raw) return Math.min(escOff, raw.length);
    for (var i = 0, n = 0; i < raw.length; i++) {
      if (n >= escOff) return i;
      var c = raw.charAt(i);
      n += c === '&' ? 5 : (c === '<' || c === '>') ? 4 : 1;
    }
    return raw.length;
  }
  /** A DOM range over the text between two offsets of a serialization, or null. */
  function rangeFor(ser, a, b) {
    var T = ser.texts, si = -1, ei = -1, i;
    for (i = 0; i < T.length; i++) if (T[i].end > a) { si = i; break; }
    for (i = T.length - 1; i >= 0; i--) if (T[i].start < b) { ei = i; break; }
    if (si < 0 || ei < 0 || ei < si) return null;
    var r = D.createRange(), s = T[si], e = T[ei];
    r.setStart(s.node, s.start <= a ? rawOffset(s, a - s.start) : 0);
    r.setEnd(e.node, e.end >= b ? rawOffset(e, b - e.start) : e.node.nodeValue.length);
    return r.collapsed ? null : r;
  }

  // ---------------------------------------------------------------- regexps (Java syntax → JS)
  var HAS_INDICES = (function () { try { new RegExp('', 'd'); return true; } catch (e) { return false; } })();
  function toJsRegExp(src) {
    if (src == null || src === '') return null;
    var flags = 'g' + (HAS_INDICES ? 'd' : ''), s = String(src);
    s = s.replace(/^\(\?([imsux]+)\)/, function (all, f) {
      if (f.indexOf('i') >= 0) flags += 'i';
      if (f.indexOf('s') >= 0) flags += 's';
      if (f.indexOf('m') >= 0) flags += 'm';
      return '';
    });
    s = s.replace(/\\Q([\s\S]*?)(\\E|$)/g, function (all, lit) { return lit.replace(/[.*+?^${}()|[\]\\\/]/g, '\\$&'); });
    s = s.replace(/\(\?>/g, '(?:').replace(/(^|[^\\])([*?}]|\+)\+/g, '$1$2').replace(/\\A/g, '^').replace(/\\[zZ]/g, '$');
    try { return new RegExp(s, flags); } catch (e) {
      try { return new RegExp(s, flags.replace('s', '')); } catch (e2) { return null; }
    }
  }
  /** [{start, end}] of each hit: group 1 when useGroup and the pattern has it, else the match. */
  function hits(re, text, useGroup, max) {
    var out = [], m;
    re.lastIndex = 0;
    while ((m = re.exec(text)) && out.length < (max || 2000)) {
      if (m[0] === '') re.lastIndex++;
      var s = m.index, e = s + m[0].length;
      if (useGroup && m.length > 1 && m[1] != null) {
        if (m.indices && m.indices[1]) { s = m.indices[1][0]; e = m.indices[1][1]; }
        else { s = m.index + Math.max(0, m[0].indexOf(m[1])); e = s + m[1].length; }
      }
      out.push({ start: s, end: e });
    }
    return out;
  }

  // ---------------------------------------------------------------- overlay highlights
  var STYLE = {
    results: ['rgba(230,120,0,0.95)', 'rgba(255,170,0,0.15)', 'rgba(0,90,220,0.95)', 'rgba(0,120,255,0.12)'],
    fields: ['rgba(0,150,0,0.95)', 'rgba(0,200,0,0.18)'],
    dynamic: ['rgba(0,150,150,0.95)', 'rgba(0,200,200,0.15)'],
    single: ['rgba(220,0,0,0.95)', 'rgba(255,0,0,0.15)'],
    hover: ['rgba(0,120,255,0.95)', 'rgba(0,120,255,0.08)'],
    selection: ['rgba(150,0,200,0.95)', 'rgba(150,0,200,0.12)']
  };
  function overlayRoot() {
    var o = D.getElementById('__syvifen_overlay');
    if (!o) {
      o = D.createElement('div');
      o.id = '__syvifen_overlay';
      o.setAttribute('data-syvifen-ui', '1');
      o.style.cssText = 'position:absolute;left:0;top:0;width:0;height:0;overflow:visible;pointer-events:none;z-index:2147483647;';
      D.documentElement.appendChild(o);
    }
    return o;
  }
  function rectsOf(t) {
    if (!t) return [];
    if (t.nodeType === 1) return [t.getBoundingClientRect()];
    var r = t;
    if (t.nodeType !== undefined) { r = D.createRange(); r.selectNodeContents(t); }
    return [].slice.call(r.getClientRects(), 0, 200);
  }
  function drawLayer(name) {
    var root = overlayRoot(), l = root.querySelector('[data-layer="' + name + '"]');
    if (!l) { l = D.createElement('div'); l.setAttribute('data-layer', name); root.appendChild(l); }
    l.textContent = '';
    var sx = W.pageXOffset, sy = W.pageYOffset;
    S.layers[name].forEach(function (it) {
      rectsOf(it.target).forEach(function (r, k) {
        if (!r.width && !r.height) return;
        var d = D.createElement('div');
        d.style.cssText = 'position:absolute;box-sizing:border-box;left:' + (r.left + sx) + 'px;top:' + (r.top + sy) + 'px;width:' +
          Math.max(r.width, 2) + 'px;height:' + Math.max(r.height, 2) + 'px;border:2px ' + (it.dashed ? 'dashed ' : 'solid ') +
          it.color[0] + ';background:' + it.color[1] + ';';
        if (it.label && k === 0) {
          var lab = D.createElement('span');
          lab.textContent = it.label;
          lab.style.cssText = 'position:absolute;left:-2px;top:-16px;font:11px sans-serif;color:#fff;padding:0 3px;background:' + it.color[0] + ';';
          d.appendChild(lab);
        }
        l.appendChild(d);
      });
    });
  }
  function setLayer(name, items) { S.layers[name] = items; drawLayer(name); }
  function redrawAll() { for (var k in S.layers) if (S.layers[k].length) drawLayer(k); }
  var resizeTimer = null;
  W.addEventListener('resize', function () { clearTimeout(resizeTimer); resizeTimer = setTimeout(redrawAll, 200); });

  /** Highlight items for node n: the regexp hits in its serialized content, or the node itself. */
  function nodeItems(n, re, useGroup, color, dashed) {
    if (!re) return [{ target: n, color: color, dashed: dashed }];
    var ser = new Ser();
    if (n.nodeType === 1) ser.children(n); else ser.node(n);
    return hits(re, ser.s, useGroup).map(function (h) {
      return { target: rangeFor(ser, h.start, h.end), color: color, dashed: dashed };
    }).filter(function (it) { return it.target; });
  }

  W.syvifen_highlightResults = function (ignoreFirst, xpaths, regexp) {
    var re = toJsRegExp(regexp), rows = [];
    evalAll(first(xpaths), D).forEach(function (n) {
      if (!re) { rows.push({ node: n, range: null }); return; }
      var ser = new Ser();
      ser.children(n);
      hits(re, ser.s, true).forEach(function (h) { rows.push({ node: n, range: rangeFor(ser, h.start, h.end) }); });
    });
    var skip = ignoreFirst === true ? 1 : (+ignoreFirst || 0);
    rows = rows.slice(skip);
    S.results = rows;
    setLayer('results', rows.map(function (r, i) {
      return { target: r.range || r.node, color: i % 2 ? STYLE.results.slice(2) : STYLE.results, label: String(i + 1) };
    }).filter(function (it) { return it.target; }));
    return rows.length;
  };
  W.syvifen_unhighlightResults = function () { S.results = []; setLayer('results', []); };

  function fieldNodes(row, xp) {
    return evalAll(xp, row.node).filter(function (n) {
      if (n === row.node) return true;
      return row.range ? row.range.intersectsNode(n) : row.node.contains(n);
    });
  }
  W.syvifen_highlightFields = function (xpaths, regexp, dynamicXPaths, checkedDynamicXPaths) {
    var re = toJsRegExp(regexp), xp = first(xpaths), items = [];
    var dyn = parseArg(dynamicXPaths) || {}, checked = parseArg(checkedDynamicXPaths) || {};
    S.results.forEach(function (row) {
      if (xp) fieldNodes(row, xp).forEach(function (n) { items = items.concat(nodeItems(n, re, true, STYLE.fields)); });
      Object.keys(dyn).concat(Object.keys(checked)).forEach(function (dx) {
        fieldNodes(row, dx).forEach(function (n) { items.push({ target: n, color: STYLE.dynamic, dashed: !(dx in checked) }); });
      });
    });
    setLayer('single', []);
    setLayer('fields', items);
    return items.length;
  };
  W.syvifen_unhighlightFields = function () { setLayer('fields', []); setLayer('single', []); };
  /** all === false: the first hit only; group === true: regexp group 1 instead of the whole match. */
  W.syvifen_highlight = function (xpaths, regexp, all, group) {
    var re = toJsRegExp(regexp), items = [];
    evalAll(first(xpaths), D).forEach(function (n) { items = items.concat(nodeItems(n, re, group === true, STYLE.single)); });
    if (all === false) items = items.slice(0, 1);
    setLayer('fields', []);
    setLayer('single', items);
    return items.length;
  };

  // ---------------------------------------------------------------- selections
  function currentRange() {
    var sel = W.getSelection();
    return sel && sel.rangeCount && !sel.isCollapsed ? sel.getRangeAt(0) : null;
  }
  function nodeRange(el) { var r = D.createRange(); r.selectNode(el); return r; }
  function selectedNode(range, container) {
    var sc = range.startContainer, ec = range.endContainer;
    if (sc === ec && isText(sc)) return sc;
    if (sc === ec && sc.nodeType === 1 && range.endOffset - range.startOffset === 1) {
      var c = sc.childNodes[range.startOffset];
      if (c.nodeType === 1 || isText(c)) return c;
    }
    return container;
  }
  function resultRowOf(n) {
    var row = null;
    S.results.forEach(function (r) { if (r.node !== n && r.node.contains(n)) row = r.node; });
    return row;
  }
  function lazyXPaths(n, row) {
    if (!S.lazyAttrs.length || n.nodeType !== 1) return [];
    var sel = S.lazyAttrs.map(function (a) { return '[' + a.replace(/[^-\w]/g, '\\$&') + ']'; }).join(',');
    var els = [].slice.call(n.querySelectorAll(sel));
    try { if (n.matches(sel)) els.unshift(n); } catch (e) { /* bad selector */ }
    return els.map(function (e) { return xpathOf(e, row); });
  }
  function imageOf(n) {
    var el = n.nodeType === 1 ? n : n.parentNode, img = nameOf(el) === 'img' ? el : el.querySelector('img');
    if (!img) return null;
    for (var i = 0; i < S.lazyAttrs.length; i++) {
      var v = img.getAttribute(S.lazyAttrs[i]);
      if (v) { try { return new URL(v, D.baseURI).href; } catch (e) { return v; } }
    }
    return img.src || null;
  }
  /** The selection map the Java side turns into a Selection (SelectionFactory). */
  function selectionMap(range, resultField) {
    var container = range.commonAncestorContainer;
    if (container.nodeType !== 1) container = container.parentNode;
    var pts = [{ node: range.startContainer, offset: range.startOffset, pos: -1 }, { node: range.endContainer, offset: range.endOffset, pos: -1 }];
    var ser = new Ser(pts);
    ser.children(container);
    var a = pts[0].pos < 0 ? 0 : pts[0].pos, b = pts[1].pos < 0 ? ser.s.length : pts[1].pos;
    var node = selectedNode(range, container), text = norm(range.toString());
    var row = resultField ? resultRowOf(node) : null;
    var outer = node;
    if (text === norm(node.textContent)) {
      while (outer.parentNode && outer.parentNode.nodeType === 1 && outer.parentNode !== row &&
             outer.parentNode !== D.body && outer.parentNode !== D.documentElement &&
             outer.parentNode.childElementCount <= 1 && norm(outer.parentNode.textContent) === text) outer = outer.parentNode;
    }
    var el = outer.nodeType === 1 ? outer : outer.parentNode;
    return {
      selectedHTML: ser.s.substring(a, b),
      containerHTML: ser.s,
      pos: a,
      resultHTML: row ? outerHtml(row) : docHtml(),
      xpaths: [xpathOf(node, row)],
      outerXPaths: [xpathOf(outer, row)],
      ancestors: ancestorsOf(outer),
      cssClass: el.getAttribute('class') || null,
      imageUrl: imageOf(outer),
      lazyImageXPaths: lazyXPaths(outer, row)
    };
  }
  function withDocCache(f) {
    S.docCache = outerHtml(D.documentElement);
    try { return f(); } finally { S.docCache = null; }
  }
  /** The first element passing test: an ancestor of the selection, else one inside it (or the helper element). */
  function pickElement(test) {
    var r = currentRange(), base = r ? r.commonAncestorContainer : S.helperEl;
    if (!base) return null;
    if (base.nodeType !== 1) base = base.parentNode;
    for (var e = base; e && e.nodeType === 1; e = e.parentNode) if (test(e)) return e;
    var all = base.getElementsByTagName('*');
    for (var i = 0; i < all.length; i++) if (test(all[i]) && (!r || r.intersectsNode(all[i]))) return all[i];
    return null;
  }

  W.syvifen_captureSelection = function (allowHelper, resultField) {
    var range = currentRange();
    if (!range && allowHelper && S.helperEl) range = nodeRange(S.helperEl);
    if (!range) return JSON.stringify('Nothing is selected: select some text in the page first.');
    return JSON.stringify(selectionMap(range, resultField === true));
  };
  W.syvifen_captureImageSelection = function () {
    var img = pickElement(function (e) { return nameOf(e) === 'img'; });
    if (!img) return JSON.stringify('There is no image in the selection.');
    return JSON.stringify(selectionMap(nodeRange(img), false));
  };
  W.syvifen_captureLinkSelection = function () {
    var a = pickElement(function (e) { return nameOf(e) === 'a' && e.hasAttribute('href'); });
    if (!a) return JSON.stringify('There is no link in the selection.');
    return JSON.stringify(selectionMap(nodeRange(a), false));
  };
  W.syvifen_captureTable = function () {
    var t = pickElement(function (e) { return nameOf(e) === 'table'; });
    if (!t) {
      [].forEach.call(D.getElementsByTagName('table'), function (x) { if (!t || x.rows.length > t.rows.length) t = x; });
    }
    if (!t) return 'null';
    return JSON.stringify({ tableXPaths: [xpathOf(t)], tableDom: outerHtml(t) });
  };
  W.syvifen_clearSelection = function () {
    var sel = W.getSelection();
    if (sel) sel.removeAllRanges();
    S.helperEl = null;
    S.lastSel = false;
    setLayer('selection', []);
  };
  function visible(el) { return !!(el.offsetWidth || el.offsetHeight || el.getClientRects().length); }
  var SKIP = { script: 1, style: 1, noscript: 1, template: 1, head: 1, meta: 1, link: 1, br: 1, option: 1, optgroup: 1 };
  /** Examples of the most likely result rows: the largest group of alike siblings (same tag and class). */
  W.syvifen_guessRows = function (prefer) {
    if (!D.body) return '[]';
    var best = null, bestScore = 0, parents = [D.body].concat([].slice.call(D.body.getElementsByTagName('*')));
    var preferTag = String(prefer || '').toLowerCase();
    parents.forEach(function (p) {
      if (SKIP[nameOf(p)] || isUi(p)) return;
      var groups = {};
      for (var c = p.firstElementChild; c; c = c.nextElementSibling) {
        if (SKIP[nameOf(c)] || isUi(c) || !visible(c)) continue;
        var key = nameOf(c) + '.' + norm(c.getAttribute('class')).split(' ').sort().join('.');
        (groups[key] = groups[key] || []).push(c);
      }
      Object.keys(groups).forEach(function (k) {
        var g = groups[k];
        if (g.length < 2) return;
        var textLen = 0, withPref = 0;
        g.forEach(function (e) {
          textLen += Math.min(200, norm(e.textContent).length);
          if (preferTag && (nameOf(e) === preferTag || e.getElementsByTagName(preferTag).length)) withPref++;
        });
        if (!textLen && !withPref) return;
        var score = g.length * Math.log(2 + textLen / g.length) * (1 + withPref / g.length);
        if (score > bestScore) { bestScore = score; best = g; }
      });
    });
    if (!best) return '[]';
    return withDocCache(function () {
      return JSON.stringify(best.slice(0, 3).map(function (e) { return selectionMap(nodeRange(e), false); }));
    });
  };
  /**
   * Prominent single values: text by font size, images by area, each relative to the largest on the
   * page; kept when at least threshold. types maps a tag to {type, variableAttributeName}.
   */
  W.syvifen_guessSimpleData = function (threshold, types) {
    if (!D.body) return '[]';
    types = parseArg(types) || {};
    threshold = +threshold || 0;
    var cands = [], maxFont = 1, maxArea = 1;
    [].forEach.call(D.body.getElementsByTagName('*'), function (e) {
      var name = nameOf(e);
      if (SKIP[name] || isUi(e) || !visible(e)) return;
      if (name === 'img') {
        var r = e.getBoundingClientRect(), area = r.width * r.height;
        if (area > 0) { cands.push({ el: e, img: true, v: area }); maxArea = Math.max(maxArea, area); }
        return;
      }
      var own = '';
      for (var c = e.firstChild; c; c = c.nextSibling) if (isText(c)) own += c.nodeValue;
      own = norm(own);
      if (!own || own.length > 200) return;
      var font = parseFloat(W.getComputedStyle(e).fontSize) || 0;
      cands.push({ el: e, img: false, v: font });
      maxFont = Math.max(maxFont, font);
    });
    cands.forEach(function (c) { c.score = c.img ? Math.sqrt(c.v / maxArea) : c.v / maxFont; });
    cands = cands.filter(function (c) { return c.score >= threshold; }).sort(function (x, y) { return y.score - x.score; });
    var picked = [];
    cands.forEach(function (c) {
      if (picked.length >= 10) return;
      if (picked.some(function (p) { return p.el.contains(c.el) || c.el.contains(p.el); })) return;
      picked.push(c);
    });
    return withDocCache(function () {
      return JSON.stringify(picked.map(function (c) {
        var link = c.el.closest('a[href]'), el = !c.img && link && types.a ? link : c.el, t = types[nameOf(el)];
        return { type: t && t.type ? t.type : 'STRING', examples: [selectionMap(nodeRange(el), false)] };
      }));
    });
  };
  W.syvifen_setLazyImageAttributes = function (attrs) {
    attrs = parseArg(attrs);
    if (typeof attrs === 'string') attrs = attrs.split(',');
    S.lazyAttrs = (attrs || []).filter(function (a) { return typeof a === 'string' && a; });
  };
  W.syvifen_captureOn = function (mode) {
    S.capturing = true;
    S.mode = mode == null || mode === 'null' ? null : String(mode);
    return true;
  };
  W.syvifen_outerXHTML = function (node) {
    var s = new Ser(null, true);
    s.node(node || D.documentElement);
    return s.s;
  };

  // ---------------------------------------------------------------- CSS, hover, hide
  W.syvifen_disableCSS = function () {
    [].forEach.call(D.styleSheets, function (sheet) { if (!sheet.disabled) { sheet.disabled = true; S.cssOff.push(sheet); } });
    redrawAll();
    return true;
  };
  W.syvifen_enableCSS = function () {
    S.cssOff.forEach(function (sheet) { sheet.disabled = false; });
    S.cssOff = [];
    redrawAll();
    return true;
  };
  /** selector: a CSS selector (or "*" / true) for the elements boxed under the mouse; null/"" turns it off. */
  W.syvifen_hoverMode = function (selector) {
    S.hover = selector && selector !== 'null' && selector !== 'false' ? String(selector) : null;
    if (!S.hover) { S.hoverEl = null; setLayer('hover', []); }
    return !!S.hover;
  };
  function hoverTarget(t) {
    if (!t || t.nodeType !== 1 || isUi(t)) return null;
    if (S.hover === '*' || S.hover === 'true') return t;
    try { return t.closest(S.hover); } catch (e) { return t; }
  }
  D.addEventListener('mousemove', function (e) {
    if (!S.hover || isHost()) return;
    var el = hoverTarget(e.target);
    if (el !== S.hoverEl) { S.hoverEl = el; setLayer('hover', el ? [{ target: el, color: STYLE.hover, dashed: true }] : []); }
  }, true);
  function hideTarget() {
    if (S.helperEl) return S.helperEl;
    if (S.hoverEl) return S.hoverEl;
    var r = currentRange();
    if (!r) return null;
    var c = r.commonAncestorContainer;
    var n = selectedNode(r, c.nodeType === 1 ? c : c.parentNode);
    return n.nodeType === 1 ? n : n.parentNode;
  }
  W.syvifen_hide = function () {
    var el = hideTarget();
    if (el && el !== D.body && el !== D.documentElement) {
      S.hidden.push({ el: el, display: el.style.display });
      el.style.display = 'none';
      if (S.helperEl === el) S.helperEl = null;
      if (S.hoverEl === el) S.hoverEl = null;
      setLayer('selection', []);
      setLayer('hover', []);
      redrawAll();
    }
    return S.hidden.length;
  };
  W.syvifen_hide_undo = function () {
    var h = S.hidden.pop();
    if (h) { h.el.style.display = h.display; redrawAll(); }
    return S.hidden.length;
  };

  // ---------------------------------------------------------------- user events → Java
  function isField(el) {
    if (!el || el.nodeType !== 1) return false;
    var n = nameOf(el);
    if (n === 'textarea' || n === 'select' || el.isContentEditable) return true;
    return n === 'input' && !/^(button|submit|reset|image|checkbox|radio|hidden)$/i.test(el.type);
  }
  function notifySelection() {
    var has = !!currentRange() || !!S.helperEl;
    if (has || has !== S.lastSel) { S.lastSel = has; recording.selection(has); }
  }
  D.addEventListener('click', function (e) {
    if (!S.hover || !S.hoverEl || isHost()) return;
    // hover mode: a click picks the boxed element (the "helper" selection) instead of acting
    e.preventDefault();
    e.stopPropagation();
    S.helperEl = S.hoverEl;
    setLayer('selection', [{ target: S.helperEl, color: STYLE.selection }]);
    notifySelection();
  }, true);
  D.addEventListener('mouseup', function () {
    if (S.capturing && !S.hover && !isHost()) setTimeout(notifySelection, 0);
  }, true);
  D.addEventListener('keyup', function (e) {
    if (S.capturing && e.shiftKey && !isHost()) notifySelection();
  }, true);

  // recording: trusted user actions become UncompiledWebQueryBrowserAction JSON for recording.onAction
  var lastAction = { type: null, time: 0, form: null };
  function labelOf(el) {
    if (el.labels && el.labels.length) return norm(el.labels[0].textContent) || null;
    return el.getAttribute('aria-label') || el.getAttribute('placeholder') || null;
  }
  function elementInfo(el) {
    var form = el.form || (el.closest && el.closest('form'));
    var href = el.getAttribute('href');
    return {
      htmlId: el.id || null, name: el.getAttribute('name'),
      formName: form ? form.getAttribute('name') : null, formHtmlId: form ? form.id || null : null,
      xpath: xpathOf(el, null), text: norm(el.innerText || el.textContent).slice(0, 200) || null,
      url: href ? new URL(href, D.baseURI).href : null, formLabel: labelOf(el),
      html: outerHtml(el).slice(0, 2000), ancestors: ancestorsOf(el)
    };
  }
  function send(type, el, value, description) {
    if (isHost() || S.playback) return;
    var form = el && (el.form || (el.closest && el.closest('form')));
    lastAction = { type: type, time: new Date().getTime(), form: form || null };
    recording.onAction({
      type: type, value: value === undefined ? null : value, description: description || null,
      element: el ? elementInfo(el) : null, domain: W.location.hostname || null
    });
  }
  function fieldType(el) {
    var n = nameOf(el), t = String(el.type || '').toLowerCase();
    if (n === 'textarea') return 'SET_TEXTAREA';
    if (n === 'select') return 'SET_SELECT_FIELD';
    if (t === 'checkbox') return 'SET_CHECKBOX';
    if (t === 'radio') return 'SET_RADIO_BUTTON';
    if (t === 'password') return 'SET_PASSWORD';
    return 'SET_INPUT_FIELD';
  }
  D.addEventListener('click', function (e) {
    if (!e.isTrusted || S.hover || isHost()) return;
    var t = e.target && e.target.nodeType === 1 ? e.target : e.target && e.target.parentNode;
    if (!t || isUi(t)) return;
    if (isField(t) || /^(checkbox|radio)$/i.test(t.type || '') || nameOf(t) === 'option') return;
    var el = t.closest('a,button,input,[onclick],[role=button],label,summary') || t;
    send('CLICK', el, null, norm(el.innerText || el.value || el.getAttribute('alt') || el.getAttribute('title')).slice(0, 100) || nameOf(el));
  }, true);
  D.addEventListener('change', function (e) {
    var el = e.target;
    if (!e.isTrusted || !el || el.nodeType !== 1 || isHost()) return;
    var type = fieldType(el);
    if (el.__syvifenEnter === el.value) { el.__syvifenEnter = undefined; return; }
    var value = type === 'SET_CHECKBOX' ? !!el.checked : el.value;
    if (type === 'SET_RADIO_BUTTON' && !el.checked) return;
    send(type, el, value, labelOf(el) || el.getAttribute('name'));
  }, true);
  D.addEventListener('keydown', function (e) {
    if (!e.isTrusted || isHost() || (e.key !== 'Enter' && e.keyCode !== 13)) return;
    var el = e.target;
    if (isField(el) && nameOf(el) === 'input') {
      // a trailing carriage return means "submit after typing" (PlaybackHelper)
      el.__syvifenEnter = el.value;
      send(fieldType(el), el, el.value + '\r', labelOf(el) || el.getAttribute('name'));
    } else if (S.capturing && !isField(el)) {
      recording.pressEnter();
    }
  }, true);
  D.addEventListener('submit', function (e) {
    if (isHost() || !e.target) return;
    var recent = new Date().getTime() - lastAction.time < 1500 && lastAction.form === e.target;
    if (!recent) send('FORM_SUBMIT', e.target, null, e.target.getAttribute('name') || 'form');
  }, true);

  // ---------------------------------------------------------------- page load
  function fireOnLoad() {
    if (S.loadSent || isHost() || !isTop() || /^(about|data|javascript):/.test(W.location.protocol)) return;
    S.loadSent = true;
    recording.onLoad(String(W.location.href), D.title || null);
  }
  if (D.readyState === 'complete') setTimeout(fireOnLoad, 0);
  else W.addEventListener('load', fireOnLoad);

  // ---------------------------------------------------------------- playback
  function cssString(s) { return '"' + String(s).replace(/["\\]/g, '\\$&') + '"'; }
  function findElement(doc, info, value) {
    if (!info) return null;
    var el = info.htmlId ? doc.getElementById(info.htmlId) : null, form = null, i;
    if (!el && info.name) {
      if (info.formHtmlId) form = doc.getElementById(info.formHtmlId);
      if (!form && info.formName) form = doc.querySelector('form[name=' + cssString(info.formName) + ']');
      var list = (form || doc).querySelectorAll('[name=' + cssString(info.name) + ']');
      for (i = 0; i < list.length && !el; i++) if (list.length === 1 || value == null || list[i].value === String(value)) el = list[i];
      if (!el) el = list[0] || null;
    }
    if (!el && info.xpath) el = evalAll(info.xpath, doc)[0] || null;
    if (!el && info.url) {
      var links = doc.querySelectorAll('a[href]');
      for (i = 0; i < links.length && !el; i++) if (links[i].href === info.url) el = links[i];
    }
    if (!el && info.text) {
      var cands = doc.querySelectorAll('a,button,input[type=submit],input[type=button],[role=button]');
      for (i = 0; i < cands.length && !el; i++) if (norm(cands[i].innerText || cands[i].value) === info.text) el = cands[i];
    }
    return el;
  }
  function fire(el, type) { el.dispatchEvent(new Event(type, { bubbles: true })); }
  function clickOn(el) {
    ['mousedown', 'mouseup'].forEach(function (t) { el.dispatchEvent(new MouseEvent(t, { bubbles: true, cancelable: true, view: W })); });
    if (typeof el.click === 'function') el.click();
    else el.dispatchEvent(new MouseEvent('click', { bubbles: true, cancelable: true, view: W }));
  }
  function submitForm(f) { if (f.requestSubmit) f.requestSubmit(); else f.submit(); }
  /** Performs one recorded action; true when it navigates away for sure. */
  function perform(pb, a) {
    var type = a.type, v = a.value, el = null;
    if (type === 'PAGE_LOAD' || type === 'SET_JAVASCRIPT_ENABLED') return false;
    if (type === 'PAGE_CHANGE') { W.location.href = String(v); return true; }
    if (type === 'SCRIPT') { (0, eval)(String(v)); return false; }
    el = findElement(pb.doc, a.element, type === 'SET_RADIO_BUTTON' ? v : null);
    if (!el) throw new Error('No element for ' + type + ' ' + JSON.stringify(a.element));
    switch (type) {
      case 'ENTER_FRAME': if (el.contentDocument) pb.doc = el.contentDocument; return false;
      case 'CLICK': clickOn(el); return false;
      case 'FORM_SUBMIT': submitForm(el.form || el); return false;
      case 'SET_CHECKBOX': if (!!el.checked !== (v === true || v === 'true')) clickOn(el); return false;
      case 'SET_RADIO_BUTTON': if (!el.checked) clickOn(el); return false;
      case 'SET_SELECT_FIELD': el.value = String(v); fire(el, 'input'); fire(el, 'change'); return false;
      default: // SET_INPUT_FIELD, SET_PASSWORD, SET_TEXTAREA
        var s = v == null ? '' : String(v), enter = /\r$/.test(s);
        s = s.replace(/\r$/, '');
        if (el.focus) el.focus();
        el.value = s;
        fire(el, 'input');
        fire(el, 'change');
        if (enter) {
          ['keydown', 'keypress', 'keyup'].forEach(function (t) {
            el.dispatchEvent(new KeyboardEvent(t, { key: 'Enter', code: 'Enter', keyCode: 13, which: 13, bubbles: true, cancelable: true }));
          });
          if (el.form) submitForm(el.form);
        }
        return false;
    }
  }
  function runNext(pb, atStart) {
    if (pb.stopped || S.playback !== pb) return;
    var a = pb.list[0];
    if (!a) { S.playback = null; return; }
    if (a.type === 'PAGE_LOAD' && !atStart) {
      // the previous action loads a page, whose script goes on; if nothing loads, go on here
      pb.timer = setTimeout(function () { runNext(pb, true); }, 10000);
      return;
    }
    pb.list.shift();
    var away = false;
    try { away = perform(pb, a); } catch (e) { if (W.console) console.error('playback', e); }
    recording.updateActions(a, pb.list);
    if (!pb.list.length) { S.playback = null; return; }
    if (!away) pb.timer = setTimeout(function () { runNext(pb, false); }, 700);
  }
  /** actions: the remaining UncompiledWebQueryBrowserActions; a leading PAGE_LOAD is the page shown now. */
  W.syvifen_playback = function (actions, url) {
    W.syvifen_stopPlayback();
    var pb = S.playback = { list: (parseArg(actions) || []).slice(), url: url, timer: null, stopped: false, doc: D };
    pb.timer = setTimeout(function () { runNext(pb, true); }, 0);
  };
  W.syvifen_stopPlayback = function () {
    var pb = S.playback;
    if (pb) { pb.stopped = true; clearTimeout(pb.timer); }
    S.playback = null;
  };
})();
