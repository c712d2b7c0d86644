/*
 * Stand-in for the device's file system under Robolectric. The app opens databases by relative
 * paths such as data/data/com.Belnerel.BossMailbox/databases/..., which resolve against the working
 * directory (the build folder here). This links that folder to the app's own database folder, so
 * that openOrCreateDatabase("BossMailboxSettings.db") and Utils.LOCAL_SETTINGS_DB_PATH reach one file.
 */
package standin;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DeviceFolders {

	public static void link(Context context) throws Exception {
		File databases = context.getDatabasePath("x").getParentFile();
		databases.mkdirs();
		Path link = Paths.get("data/data/com.Belnerel.BossMailbox/databases");
		Files.createDirectories(link.getParent());
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, databases.toPath().toAbsolutePath());
	}
}
