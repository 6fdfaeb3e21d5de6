/*
 * Reads entry 2 from AppManager and treats a missing value as false.
 */
package com.galtelio.edu.zxapp.util;

import com.galtelio.edu.app.AppManager;

public class FlagChecker {

    public static boolean isFlagSet(){
        Boolean flagSet = (Boolean) AppManager.getInstance().get(2);
        return flagSet != null && flagSet;
    }
}
