/*
 * Each thread picks a scope, then either writes whole files at once or buffers lines in a shared
 * map keyed by scope and file name. flushAll later appends the current thread's buffers to disk
 * and empties them. File names without .html, .json or .properties get .txt, and I/O failures are
 * logged instead of thrown.
 */
package app.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects debug output per thread scope under the directory in the system property
 * syvifen.ds.history; with the property unset every write is skipped.
 */
public class DebugHistory {
	private final static Logger LOG = LoggerFactory.getLogger(DebugHistory.class);
	/**
	 * Per thread; the default null makes every write a no-op for that thread.
	 */
	private static ThreadLocal<String> scope = new ThreadLocal<>();
	/**
	 * Read once at class load, so later changes to the property are not seen.
	 */
	private static String historyDir = System.getProperty("syvifen.ds.history");
	/**
	 * Shared by all threads and touched only inside synchronized methods; keys are scope/filename.
	 */
	private static LinkedHashMap<String, StringWriter> writers = new LinkedHashMap<>();
	
	public static boolean isEnabled(){
		return historyDir!=null;
	}

	/**
	 * A null url targets the history root itself and a null tableId disables output; otherwise a
	 * url on host h with tableId 5 gives h/table_5.
	 */
	public static void setScope(String url, String tableId){
		if(url==null){scope.set("."); return;}
		if(tableId==null){scope.set(null); return;}
		scope.set(hostOf(url)+"/"+"table_"+tableId);
	}
	private static String hostOf(String url){
		try {
			URL url2 = new URL(url);
			return url2.getHost();
		}catch (MalformedURLException e) {
			LOG.warn("{}",e);
		}
		// An unparsable url gives the literal directory name null.
		return "null";
	}
	
	public static void writeLines(String filename, Collection<String> lines){

		StringWriter writer = new StringWriter();
		for(String line: lines){
			writer.append(line).append("\n");
		}
		writeFile(filename, writer.toString());
	}
	public static void writeFile(String filename, String content){
		String scopeName = scope.get();
		if(scopeName==null||!isEnabled())return;
		// e.g. report becomes report.txt while page.html stays as is.
		if(!(filename.endsWith(".html") || filename.endsWith(".json")|| filename.endsWith(".properties"))) filename = filename+".txt";
		Path path = Paths.get(historyDir
				+ (scopeName.equals(".")?"":"/"+scopeName)
				+ "/"+ filename);
		LOG.info("path {}",path.toFile().getAbsolutePath());
		try {
			try {
				File file = path.toFile();
				// Deleting first makes each call replace the file rather than extend it.
				if(file.isFile()){
					file.delete();
				}
				Files.write(path, content.getBytes("UTF-8"));
				LOG.info("done {} {} {} {}",path,content.length(),path.toFile().isFile(),path.toFile().getAbsolutePath());
			} catch (Exception e){
				// Parent directories are created only under an existing history root; if the root
				// is missing, the content is dropped.
				if(!new File(historyDir).isDirectory()){
					LOG.warn("ignored drived{}",Paths.get(historyDir).toFile().getAbsolutePath());
					return;
				}
				Files.createDirectories(path.getParent());
				try {
					Files.write(path, content.getBytes("UTF-8"));
				} catch (Exception e1){
					LOG.warn("ite path {}", path.toFile().getAbsolutePath());
				}
			}
		} catch (IOException e) {
			LOG.warn("ite path {}", path.toFile().getAbsolutePath());
		}
	}
	public static synchronized PrintWriter getWriter(String filename){
		String scopeName;
		// The disabled writer overrides only print(String) and println(String); other overloads
		// write into a discarded buffer.
		if((scopeName = scope.get())==null||!isEnabled()) return new PrintWriter(new StringWriter()){
			@Override public final void print(String s){};
			@Override public final void println(String s){}
		};
		// The text stays in memory and reaches disk only through flushAll.
		StringWriter writer = writers.get(scopeName+"/"+filename);
		if(writer== null){
			writers.put(scopeName+"/"+filename, writer = new StringWriter());
		}
		return new PrintWriter(writer);
	}
	public static synchronized void appendLine(String filename, String line){
		String scopeName;
		if((scopeName = scope.get())==null||!isEnabled()) return;
		StringWriter writer = writers.get(scopeName+"/"+filename);
		if(writer== null){
			writers.put(scopeName+"/"+filename, writer = new StringWriter());
		}
		writer.append(line).append("\n");
	}
	
	/**
	 * Appends to an existing file; if it does not exist yet, its missing parent folders are
	 * created and the file written fresh.
	 */
	private static void appendFile(String scope, String filename, String content){
		if(!isEnabled()) return;
		// Always adds .txt, so a buffered file named x.html is appended to x.html.txt.
		Path path = Paths.get(historyDir+"/"+scope+"/"+filename+".txt");
		try {
			Files.write(path, content.getBytes("UTF-8"),StandardOpenOption.APPEND);
		} catch (Exception e){
			// If the file exists, a failed append is dropped without logging.
			if(!path.toFile().exists()){
				try {
					if(!path.getParent().toFile().isDirectory()){
						Files.createDirectories(path.getParent());
					}
					Files.write(path, content.getBytes("UTF-8"));
				} catch (Exception e1){
					LOG.warn("ite path {}", path.toFile().getAbsolutePath());
				}
			}
		}
	}
	
	public static synchronized void flushAll(){
		String scopeName = scope.get();
		if(scopeName==null||!isEnabled())return;
		// Only this thread's scope is flushed; buffers are emptied but their keys stay, so later
		// lines append to the same file.
		for (String key : writers.keySet()) {
			if(!key.startsWith(scopeName+"/")) continue;
			// e.g. key h/table_5/cells with scope h/table_5 gives cells.
			String filename = key.substring(scopeName.length()+1);//cut scope and "/"
			scopeName = scope.get();
			if(scopeName==null||!isEnabled())return;
			StringWriter writer = writers.get(scopeName+"/"+filename);
			appendFile(scopeName, filename, writer.toString());
			writer.getBuffer().setLength(0);
			writer.getBuffer().trimToSize();
		}
	}

}
