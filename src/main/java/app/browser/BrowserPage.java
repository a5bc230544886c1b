/*
 * Hosts the owl control page in an embedded Mozilla browser set above a content browser. init
 * builds the widgets and picks the start URL: the current URL, or else the control page focused on
 * the page browser's URL. It then opens a recording session on the primary browser and installs
 * listeners and handlers. In dev mode the control pane starts 500 pixels high, and scripts are
 * injected again into both browsers after each navigation. setMode later resizes the pane on the
 * display thread, and the static helpers map between versioned and unversioned control-page URLs.
 */
package app.browser;

import encoding.UrlEncoder;
import com.syvifen.builder.bootstrap.utils.SWTUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jsbridge.BrowserInjector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;

public final class BrowserPage extends BuilderBrowser {
  private Canvas browserHolder;
  private Browser secondaryBrowser;
  Browser primaryBrowser;
  private BrowserInjector controller;
  int heightHint = 50;
  boolean devMode = false;

  public static boolean isDocumentUrl(String uri){
    // Check if this is a control page from the actual barn URL we have configured.
    String url = buildUrl(null).replaceFirst("/v\\d+/", "/");

    if(uri != null && uri.startsWith(url)) {
        return true;
    } else {
        return false;
    }
  }

  public static String extractDocumentUrl(String url) {
    if (url == null) {
        return url;
    } else {
        String controlUrl = buildUrl(null);
        return url.replaceFirst(controlUrl.replaceFirst("/v\\d+/", "/"), controlUrl);
    }
  }

  @Override
  public void init() {
      if (isDevMode()) {
          heightHint = 500;
          devMode = true;
          // Adds "&dev=true" to the URL, appending "?" first if there is no query. This gives
          // "?&dev=true", which the isDevMode pattern still matches. With no URL the control page
          // below is built instead (dev mode then comes from the system property).
          if (currentUrl != null) {
              currentUrl = new StringBuilder(currentUrl.indexOf('?') < 0 ? currentUrl + '?' : currentUrl).append("&dev=true").toString();
          }
      }
    
    prepare();
    createContainer();
    browserHolder = new Canvas(container, SWT.NONE);
    browserHolder.setLayoutData(new GridData(GridData.FILL_BOTH));
    browserHolder.setLayout(SWTUtils.makeDefaultLayout(1));

    // One widget serves as both primary and secondary browser. Its height starts at heightHint,
    // which is 50, or 500 in dev mode.
    primaryBrowser = new CustomBrowser(this.browserHolder, SWT.MOZILLA);
    GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
    layoutData.heightHint = heightHint;
    primaryBrowser.setLayoutData(layoutData);
    secondaryBrowser = primaryBrowser;

    createContentBrowser(browserHolder);
    
    String url = (currentUrl != null) ? currentUrl : buildUrl(getPageBrowser().getUrl());
    // The session is created before the URL is loaded and attached after it, so it is already in
    // place for the first page.
    controller = this.createRecordingSession("builder", primaryBrowser, ViewType.WIZARD, url);
    primaryBrowser.setUrl(url);
    controller.attach(false);

    primaryBrowser.addTitleListener(new TitleListener() {
        public void changed(TitleEvent event) {
            BrowserPage.super.onTitleChanged(event);
        }
    });

    Startup.init();

    installListeners();

    installHandlers();

    startFocusWatch();

    // Each injection waits one second on the scheduler after a location change, which gives the
    // new page time to load.
    if (isDevMode()) {
      primaryBrowser.addLocationListener(new LocationListener() {
        @Override
        public void changing(LocationEvent location) {

        }
        @Override
        public void changed(LocationEvent location) {
            BrowserWindow.getScheduler().schedule(new Runnable() {
                @Override
                public void run() {
                    injectScripts(primaryBrowser);
                }
            }, 1, TimeUnit.SECONDS);
        }
      });
      
      getPageBrowser().addLocationListener(new LocationListener() {
        @Override
        public void changing(LocationEvent location) {

        }
        @Override
        public void changed(LocationEvent location) {
            BrowserWindow.getScheduler().schedule(new Runnable() {
                @Override
                public void run() {
                    injectScripts(getPageBrowser());
                }
            }, 1, TimeUnit.SECONDS);
        }
      });
      
    }
  }
  
  private boolean isDevMode() {
      if ("true".equalsIgnoreCase(System.getProperty("dev"))) {
          return true;
      } else if (currentUrl != null) {
          // Matches dev=true only as a whole query parameter: ?dev=true and &dev=true&x=1 match,
          // but ?dev=trueish does not.
          Pattern pattern = Pattern.compile("[\\?&]dev=true(&|$)");
      Matcher matcher = pattern.matcher(currentUrl);
      return matcher.find();
      } else {
          return false;
      }
  }

  /**
   * Builds the URL of the owl control page, optionally for the given site URL.
   */
  public static String buildUrl(String focusOn) {
      String url = BrowserWindow.getInstance().barnUrl + "/owl.html";
      if (focusOn != null) {
          url += "?url=" + UrlEncoder.encode(focusOn);
      }
      return url;
  }
  
  @Override
  public void setRecordingEnabled(boolean enable) {
      // Ignore.
  }

  @Override
  public void setMode(final int height) {
      BrowserWindow.callOnDisplay(new Callable<Object>() {
          public Object call() {
              // A negative height hides the content area and lets the control browser fill the
              // holder. Otherwise the browser gets a fixed height, which dev mode pins to
              // heightHint (500).
              if (height < 0) {
                setControlVisible(BrowserPage.this.contentArea, false);
                BrowserPage.this.primaryBrowser.setLayoutData(new GridData(GridData.FILL_BOTH));
              } else {
                setControlVisible(BrowserPage.this.contentArea, true);
                
                GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
                layoutData.heightHint = devMode ? heightHint : height;
                BrowserPage.this.primaryBrowser.setLayoutData(layoutData);
                
              }
              // Lays out the parent again so that the new layout data takes effect.
              BrowserPage.this.primaryBrowser.getParent().layout();
              return null;
          }});
  }
  
  @Override
  protected String rewriteUrl(String url) {
      // URLs under barnUrl are rewritten to an empty string, and all others go to the superclass.
      if (url.startsWith(BrowserWindow.getInstance().barnUrl.toString())) {
          return "";
      } else {
          return super.rewriteUrl(url);
      }
  }

  @Override
  public Browser getSecondaryBrowser() {
      return secondaryBrowser;
  }

  @Override
  public Browser getMainBrowser() {
      return primaryBrowser;
  }

  @Override
  public BrowserInjector getSession() {
      return controller;
  }

}
