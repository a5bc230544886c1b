/*
 * Drives replay of recorded browser actions in the builder's browser. A playback call first
 * prepares the action list, either by filling template values into recorded actions or by building
 * one PAGE_CHANGE from a URL pattern. applyCredentials may then put login actions in front, and
 * loadUrl disables the browser and navigates to the first action's URL. startPlayback hands the
 * list and currentUrl to a browser-side playback function, and updateActions receives a new action
 * plus the list still remaining, forwarding actions into the page's window.requests. The actions
 * field doubles as the playing flag; finish re-enables the browser and runs the completion
 * callback once.
 */
package com.syvifen.builder.api.builder;

import dates.DateFormatter;

import types.TypeResolver;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.syvifen.builder.data.ResultField;
import com.syvifen.builder.data.UncompiledWebQueryBrowserAction;
import com.syvifen.builder.data.WQRequest;
import com.syvifen.publish.utils.data.Credentials;
import com.syvifen.scraper.data.BrowserAction;
import com.syvifen.scraper.data.DataType;

import java.beans.ConstructorProperties;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import encoding.UrlEncoder;
import app.browser.BrowserWindow;
import app.browser.BuilderBrowser;
import publish.PublishHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaybackHelper  {
    /**
     * Guards finish so that checking, running and clearing onComplete happen as one step.
     */
    private final Object lock = new Object[0];

    private static final Logger LOG = LoggerFactory.getLogger(PlaybackHelper.class);

    private final BuilderApi api;

    /**
     * Set by each playback call; finish runs it at most once and then clears it.
     */
    private Runnable onComplete;

    /** List of actions remaining to be performed */
    private List<UncompiledWebQueryBrowserAction> actions;

    /** URL handed to the playback script */
    private String currentUrl;

    /**
     * Actions left once the login part has played: the original actions, plus one when a
     * PAGE_CHANGE was inserted, or -1 when no login is required. E.g. 3 recorded actions starting
     * with PAGE_LOAD give 4.
     */
    private int remainingActions;

    /**
     * Playback counts as running while any list is set, including an empty one not yet cleared.
     */
    public boolean isPlaying() {
        return actions != null;
    }

    /**
     * A remaining list of exactly remainingActions entries means only post-login actions are left,
     * so requests gathered during login are cleared. A list size is never -1, so this never fires
     * without login. An empty or null list ends playback through finish.
     */
    public void updateActions(UncompiledWebQueryBrowserAction newAction, List<UncompiledWebQueryBrowserAction> actionsPlayed) {
        if ( actionsPlayed != null ) {
            int num = actionsPlayed.size();
            if ( num == remainingActions ) {
                clearRequests();
            }
            if ( num == 0 ) {
                actionsPlayed = null;
            }
        }
        if ( newAction != null ) {
            // The value is cast to Boolean, matching the boolean that applyCredentials stores in
            // the JavaScript toggle it adds.
            if ( newAction.getType() == BrowserAction.Type.SET_JAVASCRIPT_ENABLED ) {
                Boolean enable = (Boolean)newAction.getValue();
                api.getBuilderTab().setJavascriptEnabled(enable);
            } else if (newAction.getType() != BrowserAction.Type.PAGE_LOAD) {
                WQRequest req = new WQRequest();
                req.setAction(newAction);

                String script = "if ( window.requests != null ) window.requests.push(" + BrowserWindow.getSerializer().toJson(req) +
                        ")";
                api.executeScript(script);
            }
        }
        this.actions = actionsPlayed;
        if (actionsPlayed == null) {
            finish();
        }
    }

    /**
     * Tells the browser-side script to stop, re-enables the browser and clears actions so
     * isPlaying turns false; finish is not called, so onComplete does not run here.
     */
    public void stopPlayback() {
        String script = api.getBrowserFunction("syvifen_stopPlayback") + "()";
        api.executeBrowserScript(script);

        api.getBrowserHelper().setBrowserEnabled( true );

        actions = null;
    }

    /**
     * Template values are written into the recorded action objects themselves. Each action with an
     * input name takes the template value of that name, and a numeric value for a DATE input is
     * formatted with the action's format. A recorded value ending in a carriage return keeps one,
     * e.g. recorded "abc\r" with template value "xyz" becomes "xyz\r".
     */
    public void playback(List<UncompiledWebQueryBrowserAction> recorded, Map<String, Object> template, String url,
                         Credentials cred, Runnable onComplete) {
        List<UncompiledWebQueryBrowserAction> browserActions = recorded;
        if (template != null) {
            for (UncompiledWebQueryBrowserAction action : recorded) {
                if (action.getInput() != null) {
                    Object value = template.get(action.getInput());
                    if (value != null && DataType.Type.DATE == TypeResolver.resolve(action.getInputType()) && value instanceof Number) {
                        /** Input should be formatted as date */
                        value = DateFormatter.format(((Number)value).longValue(), action.getFormat());
                    }
                    action.setValue((action.getValue() != null && action.getValue().toString().endsWith("\r")) ? value + "\r" : value);
                }
            }
        }

        this.actions = browserActions;

        this.onComplete = onComplete;

        // Order matters: applyCredentials reads the actions just set and may replace them, and
        // loadUrl depends on the remainingActions it sets.
        applyCredentials(cred);
        loadUrl( url );
    }

    /**
     * When the configuration requires login, the list becomes login actions, an optional
     * JavaScript toggle, an optional PAGE_CHANGE and then the original actions, built as an
     * immutable list. cred is read only for SET_PASSWORD and SET_INPUT_FIELD login actions.
     */
    private void applyCredentials(Credentials cred) {
        if (PublishHelper.requiresLogin(api.getUncompiledConfiguration())) {
            // Taken before anything is added, so it is the original action count.
            remainingActions = actions.size();

            ImmutableList.Builder<UncompiledWebQueryBrowserAction> builder = ImmutableList.builder();

            List<UncompiledWebQueryBrowserAction> loginActions = Lists.newArrayList();
            for (UncompiledWebQueryBrowserAction action : api.getUncompiledConfiguration().getLoginBrowserActions()) {
                // Credentials go into these deep copies. Every SET_PASSWORD gets the password and
                // every SET_INPUT_FIELD the username, each keeping a trailing carriage return if
                // the recorded value had one.
                UncompiledWebQueryBrowserAction clone = BrowserWindow.getSerializer().deepCopy(action);
                if (clone.getType() == BrowserAction.Type.SET_PASSWORD) {
                    String replacement = cred.getPassword();
                    if (clone.getValue() != null && clone.getValue().toString().endsWith("\r")) {
                        replacement += '\r';
                    }
                    clone.setValue(replacement);
                } else if (clone.getType() == BrowserAction.Type.SET_INPUT_FIELD) {
                    String replacement = cred.getUsername();
                    if (clone.getValue() != null && clone.getValue().toString().endsWith("\r")) {
                        replacement += '\r';
                    }
                    clone.setValue(replacement);
                }
                loginActions.add(clone);
            }

            builder.addAll(loginActions);

            // When login and normal browsing use different JavaScript settings, a toggle after the
            // login actions switches back to the normal one; e.g. JavaScript disabled normally
            // gives the value false.
            if (api.getUncompiledConfiguration().isJavascriptDisabled() != api.getUncompiledConfiguration().isJavascriptDisabledForLogin()) {
                UncompiledWebQueryBrowserAction javascriptAction = new UncompiledWebQueryBrowserAction();
                javascriptAction.setType(BrowserAction.Type.SET_JAVASCRIPT_ENABLED);
                javascriptAction.setValue(!api.getUncompiledConfiguration().isJavascriptDisabled());
                builder.add(javascriptAction);
            }

            if (!actions.isEmpty() && actions.get(0).getType() == BrowserAction.Type.PAGE_LOAD) {
                // After the login actions, go to the first page's URL via a PAGE_CHANGE.

                UncompiledWebQueryBrowserAction pageAction = new UncompiledWebQueryBrowserAction();
                pageAction.setType(BrowserAction.Type.PAGE_CHANGE);
                pageAction.setValue(actions.get(0).getValue());
                builder.add(pageAction);

                // The inserted PAGE_CHANGE also plays after login, so it counts toward the
                // post-login remainder.
                remainingActions++;
            }

            builder.addAll(this.actions);
            this.actions = builder.build();

        } else {
            // Marks that no login applies; loadUrl then clears requests straight away.
            remainingActions = - 1;
        }
    }

    /**
     * Resets the browser (about:blank, cleared cookies, server mode, input disabled), then
     * asynchronously navigates to the first action's value cast to String; with login, that is the
     * first login action's value.
     */
    private void loadUrl(String url) {
        api.getBrowserHelper().aboutBlank();

        BuilderBrowser b = api.getBuilderTab();

        b.cookies.clear();

        api.getBrowserHelper().switchToServerMode( PublishHelper.requiresLogin(api.getUncompiledConfiguration()), true );
        api.getBrowserHelper().setBrowserEnabled( false);
        // Passed by startPlayback to the browser-side playback function; finish clears it.
        this.currentUrl = url;

        if ( remainingActions == - 1 ) {
            clearRequests();
        }

        api.asyncExecOnBrowser(new Runnable() {

            @Override
            public final void run() {
                // An empty list has nothing to navigate to, so playback ends here on a blank page.
                boolean empty = actions.size() == 0;
                if ( empty ) {
                    api.browserLocation("about:blank");
                    finish();
                } else {
                    api.browserLocation((String)actions.get(0).getValue());
                }
            }
        });
    }

    private void clearRequests() {
        api.executeScript("syvifen.clearRequests()");
    }

    /**
     * Builds a single PAGE_CHANGE from urlPattern by replacing each {property} with the
     * URL-encoded field value. Missing values become empty strings and numeric DATE values are
     * formatted first, e.g. "/s?q={term}" gives "/s?q=" followed by the encoded term. Because the
     * action is not PAGE_LOAD, applyCredentials adds no extra PAGE_CHANGE.
     */
    public void playback(String urlPattern, List<ResultField> fields, Map<String, Object> values, String pageUrl, Credentials cred, Runnable onComplete) {
        UncompiledWebQueryBrowserAction firstAction = new UncompiledWebQueryBrowserAction();
        firstAction.setType(BrowserAction.Type.PAGE_CHANGE);
        editActions:
        {
            String editedAction = urlPattern;
            // substitute the {property} placeholders with the values
            for (ResultField field : fields) {
                Object value = values.get(field.getProperty());
                if (value == null) {
                    value = "";
                }
                if (DataType.Type.DATE == TypeResolver.resolve(field.getType()) && value instanceof Number) {
                    /** Input should be formatted as date */
                    value = DateFormatter.format(((Number)value).longValue(), field.getFormat());
                }
                editedAction = editedAction.replace("{" + field.getProperty() + "}", UrlEncoder.encode(value.toString()));
            }
            firstAction.setValue(editedAction);
        }
        List<UncompiledWebQueryBrowserAction> actions = Collections.singletonList(firstAction);

        this.onComplete = onComplete;

        this.actions = actions;
        applyCredentials(cred);
        loadUrl( pageUrl );
    }

    /**
     * Does nothing without a list, and an empty list finishes and is cleared. Otherwise the full
     * list and currentUrl are serialized to JSON and passed as the two arguments of the browser
     * function syvifen_playback.
     */
    final void startPlayback() {
        if ( this.actions == null ) {
            return;
        }
        if ( this.actions.size() == 0 ) {
            finish();
            this.actions = null;
            return;
        }
        String script =  api.getBrowserFunction("syvifen_playback") + "(" + BrowserWindow.getSerializer().toJson(actions) + "," + BrowserWindow.getSerializer().toJson(this.currentUrl) + ");";

        api.executeBrowserScript(script);
    }

    /**
     * Clears currentUrl and re-enables the browser; onComplete is nulled after it runs, so a later
     * finish does not run it again.
     */
    protected final void finish() {
        synchronized (lock) {
            currentUrl = null;
            api.getBrowserHelper().setBrowserEnabled( true);
            if ( onComplete != null ) {
                onComplete.run();
                onComplete = null;
            }
        }
    }

    @ConstructorProperties({"api"})
    public PlaybackHelper(BuilderApi api) {
        this.api = api;
    }
}
