// Wizard pages (compiled mode): runs the builder page script, whose JSON string BuilderBrowser puts
// in place of the placeholder below.
(function () {
    try {
        (0, eval)("alert('hi')");
    } catch (e) {
        if (window.console) console.error('control script failed', e);
    }
})();
