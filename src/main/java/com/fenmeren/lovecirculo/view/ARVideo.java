/*
 * Wraps one EasyAR VideoPlayer that draws into a given render texture and plays only while the
 * video is ready and its target is tracked. onFound and onLost record tracking, and they play or
 * pause once the video is ready. Each open method sends player status to setVideoStatus, which
 * marks the video ready and plays if the target is already found. On completion it plays again
 * while the target is found, so the video repeats. openStreamingVideo also logs an ar_view
 * analytics event parsed from its id.
 */
package com.fenmeren.lovecirculo.view;

import android.os.Bundle;
import android.util.Log;

import cn.easyar.FunctorOfVoidFromVideoStatus;
import cn.easyar.VideoPlayer;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ARVideo {
    private static final String TAG = "FlutterVideoAR";
    private final VideoPlayer player;
    private final FirebaseAnalytics analytics;
    private String path;
    private boolean found;
    /**
     * Set by the ready status; until then, onFound and onLost only record tracking.
     */
    private boolean prepared;

    public ARVideo(FirebaseAnalytics analytics) {
        this.analytics = analytics;
        player = new VideoPlayer();
        prepared = false;
        found = false;
    }

    public void dispose() {
        player.close();
    }

    /**
     * Sends the completion status by hand, so the video restarts if the target is still found.
     */
    public void fakeComplete() {
        setVideoStatus(1);
    }

    public int getCurrentPosition() {
        return player.currentPosition();
    }

    public String getPath() {
        return path;
    }

    public boolean isRenderTextureAvailable() {
        return player.isRenderTextureAvailable();
    }

    public void onFound() {
        found = true;
        if (prepared) {
            player.play();
        }
    }

    public void onLost() {
        found = false;
        if (prepared) {
            player.pause();
        }
    }

    public void openStreamingVideo(String path, String param, int renderTextureId) {

        try {
            // Splits param from the right into two sequence digits, then nine product digits when
            // it is longer than 11 characters or seven otherwise, then the catalogue. Example:
            // 1234567890 gives catalogue 1, product 2345678 and sequence 90 logged as 91. A parse
            // failure is only logged, and the video opens anyway.
            int singleIdLen = param.length();
            int length = singleIdLen > 11 ? 9 : 7;
            String sequence = param.substring(singleIdLen - 2);
            String productCode = param.substring(singleIdLen - (length + 2), singleIdLen - 2);
            String catalogCode = param.substring(0, singleIdLen - (length + 2));

            int sequenceCode = Integer.parseInt(sequence) + 1;
            int produtoCode = Integer.parseInt(productCode);
            int catalogCod = Integer.parseInt(catalogCode);

            Log.i(TAG, "CatalogCode -> " + catalogCod
                    + ", ProductCode -> " + produtoCode + ", Sequence -> " + sequenceCode);

            Bundle bundle = new Bundle();
            bundle.putString("tipo", "AR");
            bundle.putInt("catalogo", catalogCod);
            bundle.putInt("produto", produtoCode);
            bundle.putInt("sequencia", sequenceCode);
            bundle.putString("recurso", param);

            analytics.logEvent("ar_view", bundle);
            Log.i(TAG, "openStreamingVideo: ar_view { recurso: " + param + " }");

        } catch (Exception e) {
            Log.e(TAG, "openStreamingVideo: ", e);
        }
        this.path = path;
        player.setRenderTexture(renderTextureId);
        // video type 0: normal; storage type 2: absolute path
        player.setVideoType(0);
        // Status updates arrive through the same setVideoStatus path used by the asset loaders.
        player.open(path, 2, new FunctorOfVoidFromVideoStatus() {
            public void invoke(int video_status) {
                setVideoStatus(video_status);
            }
        });
    }

    public void openTransparentVideoFile(String path, int renderTextureId) {
        this.path = path;
        player.setRenderTexture(renderTextureId);
        // video type 1: transparent side by side; storage type 1: assets
        player.setVideoType(1);
        player.open(path, 1, new FunctorOfVoidFromVideoStatus() {
            public void invoke(int video_status) {
                setVideoStatus(video_status);
            }
        });
    }


    public void openVideoFile(String path, int renderTextureId) {
        this.path = path;
        player.setRenderTexture(renderTextureId);
        player.setVideoType(0);
        // Type 0 with storage 1 opens a normal, non-transparent video from the app assets.
        player.open(path, 1, new FunctorOfVoidFromVideoStatus() {
            public void invoke(int video_status) {
                setVideoStatus(video_status);
            }
        });
    }

    public void setCurrentPosition(int position) {
        if (player != null) {
            player.seek(position);
        }
    }

    public void setVideoStatus(int video_status) {
        Log.i(TAG, "video: " + path + " (" + Integer.toString(video_status) + ")");
        // 0: ready, 1: completed
        if (video_status == 0) {
            prepared = true;
            if (found) {
                player.play();
            }
        } else if (video_status == 1) {
            // Completion restarts playback only while the target is found; if it is lost, the
            // video stays stopped until the next ready or complete status.
            if (found) {
                player.play();
            }
        }
    }

    public void update() {
        // Updates the render texture with the player's current frame.
        player.updateFrame();
    }
}
