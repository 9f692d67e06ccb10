package edu.zenveza.learningmachineandroidapp.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 拍照页面 of the learning screens. Only its flag constants are here, as the correction screen
 * names them; [crop-detect] builds the page itself on the tree's camera.
 */
public class CameraActivity extends AppCompatActivity {
    public static final String TYPE_NORMAL_PHOTO = "normalPhoto";
    public static final String TYPE_ARTICLE_CORRECT = "articleCorrect";
    public static final String TYPE_USER_HEAD_SCULPTURE = "userHeadSculpture";
}
