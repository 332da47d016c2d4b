/*
 * Concrete engine whose class initialization loads the native "rtr" library; it keeps the context
 * for the capture services it creates, while the imaging API receives only the engine.
 */
package com.mitavik.mobile.rtr;

import android.content.Context;

class EngineImpl extends Engine
{
    static {
        System.loadLibrary("rtr");
    }

    private Context context;

    EngineImpl(Context context)
    {
        this.context = context;
    }

    @Override
    public IImagingCoreAPI createImagingCoreAPI()
    {
        return new ImagingCoreAPI(this);
    }

    @Override
    public IImageCaptureService createImageCaptureService(IImageCaptureService.Callback callback)
    {
        return new ImageCaptureService(context, this, callback);
    }
}
