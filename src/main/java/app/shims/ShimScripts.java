/*
 * Supplies JavaScript text as strings, either a fixed inline polyfill or a shim script read from a
 * file under a fixed base directory.
 */
package app.shims;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;

import lombok.SneakyThrows;

public final class ShimScripts {
	/* Polyfill basic functions */
    public static String polyfillScript() {
        // Adds Function.prototype.bind only when it is missing, and stubs window.FB.init and
        // window._gaq.push; push sets window.location for a "_link" command with more than one
        // element.
        return "Function.prototype.bind||(Function.prototype.bind=function(a){function c(){return d.apply(this instanceof b&&a?this:a,e.concat(Array.prototype.slice.call(arguments)))}function b(){}if(\"function\"!==typeof this)throw new TypeError(\"Function.prototype.bind - what is trying to be bound is not callable\");var e=Array.prototype.slice.call(arguments,1),d=this;b.prototype=this.prototype;c.prototype=new b;return c});window.FB={};window.FB.init=function(){return!0};window._gaq={};\nwindow._gaq.push=function(a){if(1<a.length)\"_link\"==a[0]&&(window.location=a[1]);else if(\"function\"==typeof a)return a();return!0};\n";
    }        
    
    @SneakyThrows
    public static String loadShims() {
		// Reads all of shims.js as UTF-8 from the scraper_injection subfolder; @SneakyThrows lets
		// a read failure escape unchecked.
		return Files.toString(new File(injectionDir + File.separator + "scraper_injection", "shims.js").getAbsoluteFile(),
		        Charsets.UTF_8);
	}
	
	/**
	 * Base directory of the scraper_injection folder that holds the javascript shim.
	 */
	private static File injectionDir = new File("/home/dev/project/app/com.syvifen.scraper.impl." + "shared");
}
