package edu.zenveza.learningmachineandroidapp.activity;

/** The learning screens' photo page: the tree's camera, with the flags these screens send it. */
public class CameraActivity extends com.ralvirix.camera.customCamera.CameraActivity {
    public static final String TYPE_ARTICLE_CORRECT = "articleCorrect";
}
