/* Stand-in for ExoPlayer r2.1 (com.google.android.exoplayer2), not served by the registry: only what FrgVideoViewer uses. */
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}
