/*
 * Stand-in console shared by the pages of the web application stand-in (stubs/web/*.html): the part
 * of the product's pages the Java side calls into, and a plain console to call the Java APIs.
 *
 * - Provides what Java calls in a wizard/extractor/document page: window.onMessage({id, data}),
 *   syvifen.onAction / import / onPlaybackStop / clearRequests, window.requests, the
 *   page.connectorModel.capturing(bool) callback, a minimal $(el).click() when jQuery is absent,
 *   listeners for the io-crawler-* events and for postMessage, window.monitoredWindowId /
 *   previewWindowId. Everything that arrives is shown in the log (and kept in window.lastMessages).
 * - Creates an object per API (recording, cookie, pcookie, io, crawler, dialog, gifview) unless the
 *   program already put one in the page (jsbridge.BrowserInjector does, with the same convention):
 *   api.method(args…) calls the bridge function __callJavaApi(api, method, false, args…) and returns
 *   the answer; api.method(args…, function (err, res) {…}) calls it with a callback id and gets the
 *   answer through window.callJavaApiCallbacks[id](err, res) — needed for methods that answer with a
 *   future (captures, guesses, io.getHistory…). Arguments travel as JSON text. The global show(err,
 *   res) callback prints the answer.
 * - A console: type a line of JavaScript, Enter evaluates it, the result
 *   or the error is shown (answers to show come later); Up/Down walk the history; $_ is the last
 *   result.
 * window.__syvifenHost marks these pages, so the builder page script records nothing here.
 */
(function () {
  'use strict';
  var W = window, D = document;
  W.__syvifenHost = true;

  // ---------------------------------------------------------------- log
  var out = null, pending = [], MAX = 4000;
  function fmt(v) {
    if (typeof v === 'string') return v;
    if (v instanceof Error) return String(v) + (v.stack ? '\n' + v.stack : '');
    try { var s = JSON.stringify(v, null, 1); return s === undefined ? String(v) : s; } catch (e) { return String(v); }
  }
  function log(kind, v, cls) {
    var text = kind + (v !== undefined ? ': ' + fmt(v) : '');
    try {  // mirrored to the stand-in server's output (full text, with the page name)
      var xhr = new XMLHttpRequest();
      xhr.open('POST', '/console-log', true);
      xhr.send(location.pathname.replace(/.*\//, '') + ' | ' + text);
    } catch (e) { /* not served by the stand-in */ }
    if (text.length > MAX) text = text.slice(0, MAX) + ' … (' + (text.length - MAX) + ' more characters; see lastMessages / $_)';
    if (!out) { pending.push([text, cls]); return; }
    var div = D.createElement('div');
    div.className = 'line ' + (cls || 'in');
    div.textContent = text;
    out.appendChild(div);
    out.scrollTop = out.scrollHeight;
  }

  // ---------------------------------------------------------------- bridge proxies
  var seq = 0;
  function bridge() { return typeof W.__callJavaApi === 'function' ? W.__callJavaApi : null; }
  function noBridge() { return new Error('No bridge function __callJavaApi in this page (it was not opened by the program)'); }
  function call(api, method, args) {
    var f = bridge(), cb = typeof args[args.length - 1] === 'function' ? args.pop() : null, id = false;
    if (!f) throw noBridge();
    if (cb) {
      id = 'console' + (++seq) + '_' + new Date().getTime();
      (W.callJavaApiCallbacks = W.callJavaApiCallbacks || {})[id] = cb;
    }
    var r = f.apply(W, [api, method, id].concat(args.map(function (a) { return JSON.stringify(a === undefined ? null : a); })));
    return cb || r == null ? null : (typeof r === 'string' ? JSON.parse(r) : r);
  }
  function proxy(api) {
    return new Proxy({}, {
      get: function (target, method) {
        if (typeof method !== 'string' || method === 'then' || method === 'toJSON') return undefined;
        return function () { return call(api, method, [].slice.call(arguments)); };
      }
    });
  }
  W.show = function (err, res) { if (err != null) log('error', err, 'err'); else { W.$_ = res; log('answer', res, 'res'); } };
  W.callJavaApiCallbacks = W.callJavaApiCallbacks || {};
  var standIn = [];
  ['recording', 'cookie', 'pcookie', 'io', 'crawler', 'dialog', 'gifview'].forEach(function (api) {
    if (W[api] === undefined) { W[api] = proxy(api); standIn.push(api); }
  });

  // ---------------------------------------------------------------- what the Java side calls
  W.lastMessages = {};
  W.onMessage = function (msg) {
    msg = msg || {};
    W.lastMessages[msg.id] = msg.data;
    log('onMessage ' + msg.id, msg.data);
    if (typeof W.onStandInMessage === 'function') W.onStandInMessage(msg);
  };
  var sy = W.syvifen = W.syvifen || {};
  sy.actions = [];
  sy.onAction = function (action) { sy.actions.push(action); log('syvifen.onAction', action); };
  sy['import'] = function (cfg) { sy.config = cfg; log('syvifen.import', cfg); };
  sy.onPlaybackStop = function () { log('syvifen.onPlaybackStop'); };
  sy.clearRequests = function () { W.requests.length = 0; log('syvifen.clearRequests'); };
  W.requests = [];
  W.requests.push = function () {
    for (var i = 0; i < arguments.length; i++) log('requests.push', arguments[i]);
    return Array.prototype.push.apply(this, arguments);
  };
  W.page = W.page || {};
  W.page.connectorModel = {
    isCapturing: null,
    capturing: function (on) { W.page.connectorModel.isCapturing = on; log('page.connectorModel.capturing', on); }
  };
  ['default-config', 'cols', 'stats', 'rows', 'logs', 'error', 'stop', 'auth-fail', 'no-more-rows'].forEach(function (name) {
    D.addEventListener('io-crawler-' + name, function (e) {
      W.lastMessages['io-crawler-' + name] = e.detail;
      log('io-crawler-' + name, e.detail);
    });
  });
  W.addEventListener('message', function (e) { log('postMessage from ' + e.origin, e.data); });
  if (typeof W.$ !== 'function') {
    W.$ = function (el) { return { click: function () { if (el && el.click) el.click(); return this; } }; };
  }
  if (W.monitoredWindowId === undefined) W.monitoredWindowId = null;
  if (W.previewWindowId === undefined) W.previewWindowId = null;

  // ---------------------------------------------------------------- console UI
  var history = [], hpos = 0, examples = [];
  function run(code) {
    history.push(code);
    hpos = history.length;
    log('> ' + code, undefined, 'cmd');
    var r;
    try { r = (0, eval)(code); } catch (e) { log('error', e, 'err'); return; }
    W.$_ = r;
    log('result', r, 'res');
  }
  function build() {
    var host = D.getElementById('console') || D.body.appendChild(D.createElement('div'));
    var style = D.createElement('style');
    style.textContent = '#sc-out{height:22em;overflow:auto;border:1px solid #999;padding:4px;font:12px monospace;background:#fafafa}' +
      '.line{white-space:pre-wrap;border-bottom:1px solid #eee}.cmd{color:#555}.res{color:#060}.err{color:#b00}.in{color:#004}' +
      '#sc-in{width:100%;box-sizing:border-box;font:13px monospace;padding:3px}#sc-ex code{cursor:pointer;display:block;color:#036}';
    D.head.appendChild(style);
    host.innerHTML = '<div id="sc-out"></div><input id="sc-in" placeholder="JavaScript, e.g. recording.getVersion() or recording.guessRows(show) — Enter runs it">' +
      '<details id="sc-ex"><summary>Examples (click to copy into the input)</summary></details>';
    out = D.getElementById('sc-out');
    var input = D.getElementById('sc-in');
    input.addEventListener('keydown', function (e) {
      if (e.key === 'Enter' && input.value.trim()) { run(input.value); input.value = ''; }
      else if (e.key === 'ArrowUp' && hpos > 0) { input.value = history[--hpos]; e.preventDefault(); }
      else if (e.key === 'ArrowDown' && hpos < history.length) { input.value = history[++hpos] || ''; e.preventDefault(); }
    });
    var ex = D.getElementById('sc-ex');
    examples.forEach(function (line) {
      var c = D.createElement('code');
      c.textContent = line;
      c.onclick = function () { input.value = line; input.focus(); };
      ex.appendChild(c);
    });
    pending.forEach(function (p) { log(p[0], undefined, p[1]); });
    pending = [];
  }
  W.addEventListener('load', function () {
    setTimeout(function () {
      var own = ['recording', 'cookie', 'pcookie', 'io', 'crawler', 'dialog', 'gifview'].filter(function (a) { return standIn.indexOf(a) < 0; });
      log('APIs the program put in this page: ' + (own.join(', ') || 'none') +
        (standIn.length ? '; stand-in objects (bridge function ' + (bridge() ? 'present' : 'absent') + '): ' + standIn.join(', ') : ''), undefined, 'cmd');
    }, 500);
  });
  if (D.readyState === 'loading') D.addEventListener('DOMContentLoaded', build); else build();

  W.SyvifenConsole = {
    log: log, call: call, run: run, standIn: standIn,
    examples: function (lines) { examples = examples.concat(lines); }
  };
})();
