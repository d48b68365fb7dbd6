/*
 * Module lifecycle hook that starts the MMP_WDIP application once the platform restores the
 * module.
 */
package org.nortavo.mmp_main;

import com.codeminders.hidapi.MMP_WDIP;

import org.openide.modules.ModuleInstall;

/**
 * Manages a module's lifecycle.
 */
public class Installer extends ModuleInstall
{

    public Installer()
    {
    }

    /**
     * The NetBeans module system calls this when the module is loaded at startup.
     */
    @Override
    public void restored()
    {
	System.out.println("Finally alive!");
	// A new MMP_WDIP is created and launched each time restored runs.
	MMP_WDIP MMP_WDIP_instance = new MMP_WDIP();
	MMP_WDIP_instance.launchApp();
    }

}
