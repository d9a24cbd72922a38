package jp.wellavio.fotoclip.utils.imagecache;

/**
 * The task base the image cache and the upload helpers share; the platform's AsyncTask gives it
 * execute/executeOnExecutor, cancellation, Status and THREAD_POOL_EXECUTOR.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
