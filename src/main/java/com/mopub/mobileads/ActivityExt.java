package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

/**
 * Extension of Activity providing methods to look up resources by their names.
 * 
 */
public class ActivityExt extends Activity {
	
	public int getResourceId(String name, String type) {
		return getResourceId(this, name, type);
	}
	
	public String getResourceString(String name) {
		return getResourceString(this, name);
	}
	
	/**
     * Get a resource id for a given resource name
     * 
     * @param 	context	Context
     * @param	name	resource name
     * @param	type	resource type
     * @return	resource id
     */
    static public int getResourceId(Context context, String name, String type) {
    	// getIdentifier returns 0 when this package has no resource with that name and type.
    	return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
    
    /**
     * Get a string resource using its key name
     * 
     * @param	context	Context
     * @param	name 	String resource key name
     * @return	Resource string for the given key name, null if the key is not present
     */
    static public String getResourceString(Context context, String name) {
    	String result = null;
    	
    	try {
    		// An unknown name gives id 0, and getString throws NotFoundException for it, so the
    		// method returns null instead of failing.
    		result = context.getResources().getString(getResourceId(context, name, "string"));
    	} catch (Resources.NotFoundException e) {
    		// ignore: the result stays null
    	}
    	
    	return result;
    }

}
