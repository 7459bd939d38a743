package com.mivorio.dev516013.app688815;

import android.os.AsyncTask;

/**
 * Base type of every track-info task a screen keeps in its trackInfoTask field: the stream
 * status task (MetadataTask2) and the tag readers (AssetInfoTask, FileInfoTask). The screens only
 * cancel it through this type.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
