/*
 * Installs or removes a jar. main fetches a JSON object from updateURL and reads its horizonsMD
 * MD5 string. It then looks in the working directory for a file whose name contains that hash and
 * whose content hashes to it, copies that file to versions/horizons/horizons.jar under a parent
 * path, and deletes the source. Passing "uninstall" as the first argument instead deletes that jar
 * and files whose names start with "horizons", which getHorizons gathers into the shared static
 * horizonsFiles list.
 */
package can.horizons.updater;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

public class Updater {
	
	/**
	 * Can be overridden with -DupdateURL=...; the default applies only when that system property
	 * is absent.
	 */
	public static final String updateURL = System.getProperty("updateURL", "https://updates.example/raw/horizonsUpdate");
	
	
    public static void main(String[] args) {
      
    	if (args != null && args.length > 0) {
    		
    		// Only the first argument is checked; any other value falls through to the install
    		// path.
    		if (args[0].equals("uninstall")) {
    			
    			try {
					Thread.sleep(1000L);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
    			
    			uninstallHorizons();
    			return;
    		}
    	}
    	  	
        try {
			Thread.sleep(1000L);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
    	
    	//get update info json
    	
    	
    	try {
			String path = "";
			// getJson returns null on any failure, so this line then throws and the outer catch
			// ends the run with nothing copied.
			String md = getJson(updateURL).get("horizonsMD").getAsString();
			
			path = new File(".").getCanonicalPath();
			
			File folder = new File(path);
			
			if (!folder.exists()) {
				folder.mkdirs();
			}
			
			//get jar
			
			System.out.println(path);
			
			File toCopy = getJarToCopy(md, folder);
			
			// Drops the last eight characters of the working directory, e.g. "/games/mc/updater"
			// becomes "/games/mc", giving "/games/mc/versions/horizons/horizons.jar"; a path
			// shorter than eight characters throws here.
			File dest = new File(path.substring(0, path.length()-8)+"/versions/horizons/horizons.jar");
			
			System.out.println(dest.getAbsolutePath());
			
			dest.getParentFile().mkdirs();
			
			// The parent directories were already created above, so they exist even when nothing
			// is installed.
			if (toCopy == null) {
				//no matching jar to install
				return;
			}
			
			// Files.copy without options fails if the target exists, hence the delete first.
			if (dest.exists()) {
				dest.delete();
			}
			
			Files.copy(toCopy.toPath(), dest.toPath());
			
			toCopy.delete();
			

			System.out.println("Completed.");
    	} catch (Exception e) {e.printStackTrace();}
    }
    
    public static File getJarToCopy(String md, File folder) {
    	// Visits files in listFiles order. A file without the hash in its name is deleted unless
    	// its name contains one of the skipped words, and files after a returned match are left
    	// untouched.
    	for (File f : folder.listFiles()) {
    		if (!(f.isFile())) {continue;}
    		
    		if (f.getName().contains("updater") || f.getName().contains("desktop") || f.getName().contains("project") || f.getName().contains("classpath")) {continue;}
    		
    		System.out.println("Expecting md " + md);
    		
    		// A name match whose content hash differs is deleted and ends the search with null;
    		// one that cannot be read is skipped.
    		if (f.getName().contains(md)) {
    			
    			//ensure that md is same
    			
    			try {
					if (getMD5(f.getCanonicalPath()).equals(md)) {
						return f;
					}
					else {
						f.delete();
						return null;
					}
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}
    		}
    		
    		//delete old horizons jar
    		
    		f.delete();
    		
    		
    	}
    	
    	return null;
    	//name of jar is not present
    }
    
public static void uninstallHorizons() {
    	
		
		String path = "";
		
		try {
			path = new File(".").getCanonicalPath();
			
			File folder = new File(path);
			
			if (!folder.exists()) {
				folder.mkdirs();
			}
			
			System.out.println(path);
			
			File dest = new File(path.substring(0, path.length()-8)+"/versions/horizons/horizons.jar");
			
			if (dest.exists()) dest.delete();
 		} catch (Exception e) {
		}
		
		// getHorizons appends to this static list, so it is cleared before each collection pass.
		horizonsFiles.clear();
		
		// Deep pass over the game directory; the passes below only list the top level of each
		// folder.
		getHorizons(path.substring(0, path.length()-8), true);
		
		for (File x : horizonsFiles) {
			try {
				x.delete();
			} catch (Exception e2) {
			}
		}
		
		horizonsFiles.clear();
		
		getHorizons(System.getProperty("user.home") + "/Desktop", false);
		getHorizons(System.getProperty("user.home") + "/Downloads/", false);
		getHorizons("c:\\", false);

		for (File x : horizonsFiles) {
			try {
				x.delete();
			} catch (Exception e2) {
			}
		}
	}
    
    
	public static JsonObject getJson(String surl) {
		try{
			URL url = getUrl(surl);
			URLConnection request = url.openConnection();
			request.connect();

			JsonParser jp = new JsonParser();
			JsonElement root;
			try (InputStreamReader reader = new InputStreamReader((InputStream) request.getContent())) {root = jp.parse(reader);}
			JsonObject object = root.getAsJsonObject();

			return object;
		}
		catch(Exception e) {
			System.out.println("Error reading json");
			e.printStackTrace();
			return null;
		}
	}
	
	public static String getMD5(String file) throws IOException {

		try (InputStream is = Files.newInputStream(Paths.get(file))) {
			String md5 = DigestUtils.md5Hex(is);
			return md5;
		}
	}
	
	public static List<File> horizonsFiles = new ArrayList<File>();
	
	/**
	 * Appends each regular file whose name starts with "horizons" and recurses into subdirectories
	 * when deep; a path that is not a readable directory adds nothing. Hidden or unreadable
	 * entries, and any whose path contains "windows" in any case, are skipped, whole directories
	 * included.
	 */
	public static void getHorizons(final String path, final boolean deep) {
		final File f = new File(path);
		final File[] l = f.listFiles();
		if (l == null) return;
		for (final File x : l) {
			if (x == null || x.isHidden() || !x.canRead() || x.getPath().toLowerCase().contains("windows")) continue;
			if (x.isDirectory()) {
				if (deep) getHorizons(x.getPath(), true);
			}
			else if (x.getName().startsWith("horizons")) {
				horizonsFiles.add(x);
			}
		}
	}
	
	public static URL getUrl(final String spec) throws MalformedURLException {
		return new URL(spec);
	}
	
}
