/*
 * Gathers the layout identifiers for screens, dialogs and list items into one class of int
 * constants. itemLayout is a fixed literal value, and PhotoAdapter inflates it for each photo row.
 * Every other entry is read from the generated R class, so removing one of those layouts from the
 * resources breaks compilation here rather than failing at inflate time.
 */
package app.res;

import edu.zenveza.learningmachineandroidapp.R;

public final class LayoutIds {
    /**
     * This layout must contain the image, check, container and page label views that
     * PhotoViewHolder looks up by id.
     */
    public static final int itemLayout = 2131558511;
    public static final int floatMenu = R.layout.float_menu;
    public static final int feedbackDialog = R.layout.feedback_dialog;
    public static final int tipDialogLayout = R.layout.tip_dialog;
    public static final int dialog_upload_progress = R.layout.dialog_upload_progress;
    public static final int fragment_exercise_edit = R.layout.fragment_exercise_edit;
    public static final int item_exercise_edit = R.layout.item_exercise_edit;
    public static final int fragment_solution = R.layout.fragment_solution;
    public static final int item_procedure = R.layout.item_procedure;
    public static final int fragmentCorrection = R.layout.fragment_correction;
    public static final int fragmentGeometry = R.layout.fragment_geometry;
    public static final int dialog_error_label = R.layout.dialog_error_label;
    public static final int item_error_label = R.layout.item_error_label;
    public static final int dialog_confirm = R.layout.dialog_error_label_confirm;
    public static final int activityMulCorrectResult = R.layout.activity_mul_correct_result;
    public static final int itemPhoto = R.layout.item_mul_photo;
    public static final int resultItem = R.layout.practice_result_item;
    public static final int evaluationResultItem = R.layout.evaluation_result_item;
    public static final int activity_crop_error_book = R.layout.activity_crop_error_book;
    public static final int activityAnalogyDetails = R.layout.activity_analogy_details;
    public static final int dialog_confirm_crop = R.layout.dialog_confirm_crop;
    public static final int dialog_error_tip = R.layout.dialog_error_tip_crop;
}
