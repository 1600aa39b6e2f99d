/*
 * Live wallpaper service whose engine adds nothing, so it keeps the default Engine behaviour for
 * every callback.
 */
package us.minefen.extrazoom;

import android.service.wallpaper.WallpaperService;

public class AWallpaper extends WallpaperService {


	@Override
	public Engine onCreateEngine() {

		return new WallpaperEngine();
	}
	
	class WallpaperEngine extends Engine {
		
	    WallpaperEngine() {
	    	super();
	    }
	}

}
