/*
 * Maps a requested UI type to a new IUI implementation; only UI_PC yields an object, while UI_MAC
 * falls to the default branch and null is returned.
 */
package com.codeminders.hidapi;

/**
 *
 * @brief Factory class that produces a UI abstraction based on a defined UI_TYPE.
 */
public class UI_Factory
{
    public enum UI_TYPES{UI_PC, UI_MAC};
    private UI_Factory(){}
    
    static public IUI CreateUI(UI_TYPES desiredUI)
    {
        // Invoke proper driver based on desiredUI; only UI_PC is implemented.
         IUI returnVal = null;
         switch(desiredUI)
         {
             case UI_PC:
                 returnVal = new UI_PC();
                 break;
             default:
                 break;
         }
        return returnVal;
    }    
}
