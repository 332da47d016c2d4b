/*
 * Protection gets the files directory before CheckLicense runs, and EngineImpl, whose class
 * initialization loads the native library, is constructed only after both calls return without
 * throwing.
 */
package com.mitavik.mobile.rtr;

import android.content.Context;

/**
 * Entry point of the SDK: loads the engine when the license holds
 */
public abstract class Engine
{
    public static class LicenseException extends Exception
    {
        public LicenseException(String message)
        {
            super(message);
        }
    }

    public static Engine load(Context context) throws LicenseException
    {
        Protection.SetFilesDir(context);
        Protection.CheckLicense();
        return new EngineImpl(context);
    }

    public abstract IImagingCoreAPI createImagingCoreAPI();

    public abstract IImageCaptureService createImageCaptureService(IImageCaptureService.Callback callback);
}
