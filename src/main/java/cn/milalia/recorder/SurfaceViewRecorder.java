/*
 * Holds the SrecGLSurfaceView it records; all behaviour comes from SurfaceRecorderBase.
 */
package cn.milalia.recorder;

class SurfaceViewRecorder extends SurfaceRecorderBase {
    final SrecGLSurfaceView view;

    SurfaceViewRecorder(SrecGLSurfaceView srecGLSurfaceView) {
        super();
        this.view = srecGLSurfaceView;
    }
}
