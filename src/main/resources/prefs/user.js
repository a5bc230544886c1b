// Preferences of the embedded engine (XULRunner), copied to <xulrunner>/defaults/preferences/user.js
// on every start (BrowserWindow.configureXulRunner).

// Pop-ups are handled by the program (PopupWindowListener), not blocked by the engine.
user_pref("dom.disable_open_during_load", false);
// Long-running page scripts (capture, playback) must not raise the "unresponsive script" dialog.
user_pref("dom.max_script_run_time", 0);
user_pref("dom.max_chrome_script_run_time", 0);
// No engine updates, default-browser checks or session restore in an embedded browser.
user_pref("app.update.enabled", false);
user_pref("browser.shell.checkDefaultBrowser", false);
user_pref("browser.sessionstore.resume_from_crash", false);
