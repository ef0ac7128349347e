package de.peldatec.common.util;

/**
 * Utility class for string operations
 * 
 */
public final class StringUtil {
	
    private final static String NBSP = Character.toString('\u00A0');
    

    /**
     * Joins the object of a given array by transforming them to String and 
     * concatenating them with the given String as a separator.
     * Uses the object's toString() method to obtain the String representations of the objects stored in the array.
     * 
     * @param array 		the String array its content to connect
     * @param separator		the separator which connects the parts of the undelying String values of the given array
     * @return 				the new String formed by the joined String array
     */
    static public String join(final Object[] array, final String separator) {
    	final StringBuffer  result = new StringBuffer();
    	
    	// An empty array yields ""; a null array throws NullPointerException.
    	for (int i = 0; i < array.length; ++i) {
    		// add the separator if it is not the first entry
    		result.append(result.length() <= 0 ? "" : separator);
    		// add the next array value to the result
    		result.append(array[i]);
    	}
    	
    	return result.toString();
    }
    
    /**
     * Counts the number of occurrances of a char in a String
     * 
     * @param   s   String to analyze
     * @param   c   char to search for
     * @return      number of occurrances of the char in the String
     */
    static public int countChar(final String s, final char c) {
        int     result = 0;
        
        // A null string throws NullPointerException. An empty string gives 0.
        for (int i = 0, l = s.length(); i < l; ++i) {
            if (s.charAt(i) == c)   ++result;
        }
        
        return result;
    }

}
