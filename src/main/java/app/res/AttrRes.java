/*
 * Re-exports, as app.res constants, the KgSyncStudyView styleable array and the indices of its
 * attributes from the app's generated R class.
 */
package app.res;

import edu.zenveza.learningmachineandroidapp.R;

public final class AttrRes {
    /**
     * The array is what obtainStyledAttributes takes; each index below picks one attribute out of
     * the TypedArray it returns.
     */
    public static final int[] KgSyncStudyView = R.styleable.KgSyncStudyView;
    public static final int KgSyncStudyView_touchable = R.styleable.KgSyncStudyView_touchable;
    public static final int KgSyncStudyView_showNodeText = R.styleable.KgSyncStudyView_showNodeText;
    public static final int KgSyncStudyView_horizontalDrag = R.styleable.KgSyncStudyView_horizontalDrag;
    public static final int KgSyncStudyView_verticalDrag = R.styleable.KgSyncStudyView_verticalDrag;
    public static final int KgSyncStudyView_curveRatio = R.styleable.KgSyncStudyView_curveRatio;
    public static final int KgSyncStudyView_rowHeightFactor = R.styleable.KgSyncStudyView_rowHeightFactor;
    public static final int KgSyncStudyView_scale = R.styleable.KgSyncStudyView_scale;
}
