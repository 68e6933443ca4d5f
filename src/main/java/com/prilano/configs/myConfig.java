package com.prilano.configs;

import android.os.Environment;

/**
 * Static settings of the app: the book folder and the addresses of the servers it talks to. A run
 * or a test points the addresses at another server by setting these fields before the app starts.
 */
public class myConfig {
	/** The folder the books are kept in, ending in "/"; MyApp.getPathFileBMO() returns it. */
	public static String internalStorage = Environment.getExternalStorageDirectory().getPath() + "/ebooksignal/";

	/** The web config service that gives the DRM, store, library and book addresses. */
	public static String urlWebConfig = "http://webconfig-host.example/config/getwebconfig";
	/** The SOAP endpoint myServiceProcess posts to. */
	public static String urlSoapService = "http://soap-backend.example/webservices/service.asmx";

	public static String urlStore = "http://store.example";
	public static String urlMyLibrary = "http://library.example";
	public static String urlEBookClud = "http://club.example/ebookclub";
}
