/*
 * Provides rectangle arithmetic and column ordering for detection boxes. Each box is a point list
 * where index 0 is the top-left corner and index 2 the bottom-right. The area, overlap, union and
 * IoU helpers truncate coordinates to int before measuring. isMostlyOverlapping builds on area and
 * intersectionArea to test whether more than 70% of one box lies inside another. The column
 * helpers sort boxes by top y, then use isMultiColumn to decide whether boxes in the left third of
 * the page should come before all others.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.postprocess;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.BoxInfoModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionResultModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import org.opencv.core.Mat;
import org.opencv.core.Point;

public class BoxGeometry {

        /**
         * Sorts origin_boxes and result by top y. When isMultiColumn finds side-by-side boxes, it
         * rewrites both lists in place with left-column boxes first, and each group keeps its
         * sorted order. Each result entry is read at the same index as origin_boxes, so result
         * must hold at least as many entries. A null list or one with fewer than two boxes leaves
         * both lists untouched, result included.
         */
        public static void arrangeByColumns(int origin_img_w, List<BoxInfoModel> origin_boxes, List<BoxInfoModel> result) {
            if (origin_boxes != null && origin_boxes.size() > 1) {
                Collections.sort(origin_boxes, Comparator.comparingInt(BoxGeometry::sortKeyByTop));
                Collections.sort(result, Comparator.comparingInt(BoxGeometry::rowKeyByTop));
                if (BoxGeometry.isMultiColumn(origin_boxes)) {
                    // With an image 900 wide, per_col_len is 300. A box from x 50 to 280 joins the
                    // first group. A box from x 50 to 700 ends past 600 and joins the second, as
                    // does any box starting at x 300 or more.
                    double per_col_len = (double) origin_img_w / 3.0;
                    List<BoxInfoModel> boxes_a = new ArrayList<>();
                    List<BoxInfoModel> result_a = new ArrayList<>();
                    List<BoxInfoModel> boxes_b = new ArrayList<>();
                    List<BoxInfoModel> result_b = new ArrayList<>();
                    for (int i = 0; i < origin_boxes.size(); i++) {
                        if (origin_boxes.get(i).getPts().get(0).x < per_col_len &&
                                origin_boxes.get(i).getPts().get(2).x < 2 * per_col_len) {
                            boxes_a.add(origin_boxes.get(i));
                            result_a.add(result.get(i));
                        } else {
                            boxes_b.add(origin_boxes.get(i));
                            result_b.add(result.get(i));
                        }
                    }
                    // Clearing and refilling the caller's lists, rather than returning new ones,
                    // lets callers holding those lists see the new order.
                    boxes_a.addAll(boxes_b);
                    result_a.addAll(result_b);
                    origin_boxes.clear();
                    origin_boxes.addAll(boxes_a);
                    result.clear();
                    result.addAll(result_a);
                }
            }
        }

        /**
         * Returns the page corners as [x, y] pairs, clockwise from (0, 0), so index 0 is top-left
         * and index 2 is bottom-right; this is the layout mergePrintedRegions reads from pageloc.
         * A null image gives null.
         */
        public static JSONArray createPageRectangle(Mat img) {
            if (img == null) {
                return null;
            }
            int img_w = img.width();
            int img_h = img.height();

            JSONArray page_rect = new JSONArray();
            page_rect.add(createCoordinate(0, 0));
            page_rect.add(createCoordinate(img_w, 0));
            page_rect.add(createCoordinate(img_w, img_h));
            page_rect.add(createCoordinate(0, img_h));

            return page_rect;
        }

        /**
         * Example: a from (0,0) to (10,10) and b from (5,5) to (20,20) give overlap edges 5, 5, 10
         * and 10, so the area is 25.
         */
        public static int intersectionArea(List<Point> pts_a, List<Point> pts_b) {
            int a_x = (int) pts_a.get(0).x;
            int a_y = (int) pts_a.get(0).y;
            int a_width = (int) (pts_a.get(2).x - pts_a.get(0).x);
            int a_height = (int) (pts_a.get(2).y - pts_a.get(0).y);

            int b_x = (int) pts_b.get(0).x;
            int b_y = (int) pts_b.get(0).y;
            int b_width = (int) (pts_b.get(2).x - pts_b.get(0).x);
            int b_height = (int) (pts_b.get(2).y - pts_b.get(0).y);

            int intersect_x_left = Math.max(a_x, b_x);
            int intersect_y_uper = Math.max(a_y, b_y);
            int intersect_x_right = Math.min(a_x + a_width, b_x + b_width);
            int intersect_y_down = Math.min(a_y + a_height, b_y + b_height);

            // Calculate intersect_overlap
            int intersect_width = intersect_x_right - intersect_x_left;
            int intersect_height = intersect_y_down - intersect_y_uper;
            // Clamping each side at zero keeps disjoint boxes at 0, since two negative sides would
            // otherwise multiply to a positive area.
            int intersect_area = Math.max(0, intersect_width) * Math.max(0, intersect_height);

            return intersect_area;
        }

        private static JSONArray createCoordinate(int x, int y) {
            JSONArray coordinate = new JSONArray();
            coordinate.add(x);
            coordinate.add(y);
            return coordinate;
        }

        /**
         * Adds both areas and subtracts their overlap. For the boxes in the intersectionArea
         * example this is 100 + 225 - 25 = 300.
         */
        public static int unionArea(List<Point> pts_a, List<Point> pts_b) {
            int a_x = (int) pts_a.get(0).x;
            int a_y = (int) pts_a.get(0).y;
            int a_width = (int) (pts_a.get(2).x - pts_a.get(0).x);
            int a_height = (int) (pts_a.get(2).y - pts_a.get(0).y);

            int b_x = (int) pts_b.get(0).x;
            int b_y = (int) pts_b.get(0).y;
            int b_width = (int) (pts_b.get(2).x - pts_b.get(0).x);
            int b_height = (int) (pts_b.get(2).y - pts_b.get(0).y);

            int intersect_x_left = Math.max(a_x, b_x);
            int intersect_y_uper = Math.max(a_y, b_y);
            int intersect_x_right = Math.min(a_x + a_width, b_x + b_width);
            int intersect_y_down = Math.min(a_y + a_height, b_y + b_height);

            // Calculate intersect_overlap
            int intersect_width = intersect_x_right - intersect_x_left;
            int intersect_height = intersect_y_down - intersect_y_uper;
            int intersect_area = Math.max(0, intersect_width) * Math.max(0, intersect_height);

            // Calculate union_overlap
            int union_area = a_width * a_height + b_width * b_height - intersect_area;

            return union_area;
        }

        /**
         * Multiplies the truncated width and height taken from corners 0 and 2. The product is
         * zero for a flat box and is not a true area when corner 2 lies above or left of corner 0.
         */
        public static int area(List<Point> pts) {
            double tmp_x = pts.get(0).x;
            double tmp_y = pts.get(0).y;

            int width = (int) (pts.get(2).x - pts.get(0).x);
            int height = (int) (pts.get(2).y - pts.get(0).y);
            return width * height;
        }

        /**
         * Divides the overlap by the second box's area, so the result depends on argument order.
         * Example: a second box of area 100 sharing 75 gives 0.75, which is true, while exactly 70
         * gives false. A zero-area second box gives 0 / 0.0, which is NaN, and the test is false.
         */
        public static boolean isMostlyOverlapping(List<Point> output_pant_pts, List<Point> sunken_pant_pts) {
            int sunken_pant_area = BoxGeometry.area(sunken_pant_pts);
            double mostly_intersect_threshold = 0.7;
            return BoxGeometry.intersectionArea(output_pant_pts, sunken_pant_pts)
                    / (double) sunken_pant_area
                    > mostly_intersect_threshold;
        }

        /**
         * Reports two columns when any pair of boxes has left edges further apart than a third of
         * their combined width and a width ratio strictly between 0.7 and 1.3. Example: x 50 width
         * 300 against x 500 width 320 gives a gap of 450 against 206.7 and a ratio of 0.94, so
         * true. A zero second width makes the ratio infinite or NaN, which fails the range test
         * without throwing.
         */
        private static boolean isMultiColumn(List<BoxInfoModel> origin_boxes) {
            if (origin_boxes != null && origin_boxes.size() > 1) {

                for (int i = 0; i < origin_boxes.size(); i++) {
                    int l_x = (int) origin_boxes.get(i).getPts().get(0).x;
                    int l_width = (int) origin_boxes.get(i).getPts().get(2).x - l_x;
                    for (int j = i + 1; j < origin_boxes.size(); j++) {
                        int r_x = (int) origin_boxes.get(j).getPts().get(0).x;
                        int r_width = (int) origin_boxes.get(j).getPts().get(2).x - r_x;

                        if (Math.abs(l_x - r_x) > (l_width + r_width) / 3.0) {
                            double ratio_of_length = (double) l_width / r_width;
                            if (ratio_of_length > 0.7 && ratio_of_length < 1.3) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Runs the isMultiColumn pair test on the first box of each model, taking the left edge
         * from getLeftUpX and the right edge from corner 2. Every model compared needs at least
         * one box.
         */
        private static boolean hasMultiColumnResults(List<DetectionResultModel> all_files_ans) {
            if (all_files_ans != null && all_files_ans.size() > 1) {
                for (int i = 0; i < all_files_ans.size(); i++) {
                    int l_x = (int) all_files_ans.get(i).getResults().get(0).getLeftUpX();
                    int l_width = (int) all_files_ans.get(i).getResults().get(0).getPts().get(2).x - l_x;
                    for (int j = i + 1; j < all_files_ans.size(); j++) {
                        int r_x = (int) all_files_ans.get(j).getResults().get(0).getLeftUpX();
                        int r_width = (int) all_files_ans.get(j).getResults().get(0).getPts().get(2).x - r_x;

                        if (Math.abs(l_x - r_x) > (l_width + r_width) / 3.0) {
                            double ratio_of_length = (double) l_width / r_width;
                            if (ratio_of_length > 0.7 && ratio_of_length < 1.3) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Returns all_files_ans itself on every path, null included. hasMultiColumnResults runs
         * only when the list has two or more entries.
         */
        public static List<DetectionResultModel> ensureColumnOrder(List<DetectionResultModel> all_files_ans) {
            if (all_files_ans != null && all_files_ans.size() > 1) {
                if (!BoxGeometry.hasMultiColumnResults(all_files_ans)) {
                    return all_files_ans;
                }
            }
            return all_files_ans;
        }

        /**
         * Example: the intersectionArea boxes give 25 / 300, about 0.083. Identical boxes give 1.0
         * and disjoint ones 0.0, while two zero-area boxes give NaN.
         */
        public static double intersectionOverUnion(List<Point> pts_a, List<Point> pts_b) {

            // Extract coordinates from pts_a and pts_b
            int a_x = (int) pts_a.get(0).x;
            int a_y = (int) pts_a.get(0).y;
            int a_width = (int) (pts_a.get(2).x - pts_a.get(0).x);
            int a_height = (int) (pts_a.get(2).y - pts_a.get(0).y);

            int b_x = (int) pts_b.get(0).x;
            int b_y = (int) pts_b.get(0).y;
            int b_width = (int) (pts_b.get(2).x - pts_b.get(0).x);
            int b_height = (int) (pts_b.get(2).y - pts_b.get(0).y);

            int intersect_x_left = Math.max(a_x, b_x);
            int intersect_y_uper = Math.max(a_y, b_y);
            int intersect_x_right = Math.min(a_x + a_width, b_x + b_width);
            int intersect_y_down = Math.min(a_y + a_height, b_y + b_height);

            // Calculate intersect_overlap
            int intersect_width = intersect_x_right - intersect_x_left;
            int intersect_height = intersect_y_down - intersect_y_uper;
            int intersect_area = Math.max(0, intersect_width) * Math.max(0, intersect_height);

            // Calculate union_overlap
            int union_area = a_width * a_height + b_width * b_height - intersect_area;

            return (double) intersect_area / union_area;
        }

        /**
         * Top-y sort key for origin_boxes in arrangeByColumns.
         */
        private static int sortKeyByTop(BoxInfoModel o) {
            return o.getLeftY();
        }

        private static int columnKeyByTop(BoxInfoModel model) {
            return model.getLeftY();
        }

        /**
         * Sorts origin_boxes in place by top y. If isMultiColumn finds two columns, it returns a
         * new list with left-third boxes first, using arrangeByColumns' rule. Otherwise it returns
         * the sorted input list itself.
         */
        public static List<BoxInfoModel> sortIntoColumns(int origin_img_w, List<BoxInfoModel> origin_boxes) {
            if (origin_boxes != null && origin_boxes.size() > 1) {
                Collections.sort(origin_boxes, Comparator.comparingInt(BoxGeometry::columnKeyByTop));
                if (BoxGeometry.isMultiColumn(origin_boxes)) {
                    double per_col_len = (double) origin_img_w / 3.0;
                    List<BoxInfoModel> boxes_a = new ArrayList<>();
                    List<BoxInfoModel> result_a = new ArrayList<>();
                    List<BoxInfoModel> boxes_b = new ArrayList<>();
                    List<BoxInfoModel> result_b = new ArrayList<>();
                    for (int i = 0; i < origin_boxes.size(); i++) {
                        // 左侧三分之一起始且不超过三分之二的框排在前面
                        if (origin_boxes.get(i).getPts().get(0).x < per_col_len &&
                                origin_boxes.get(i).getPts().get(2).x < 2 * per_col_len) {
                            boxes_a.add(origin_boxes.get(i));
                        } else {
                            boxes_b.add(origin_boxes.get(i));
                        }
                    }
                    boxes_a.addAll(boxes_b);
                    return boxes_a;
                }
            }
            return origin_boxes;
        }

        /**
         * Top-y sort key for the result list in arrangeByColumns.
         */
        private static int rowKeyByTop(BoxInfoModel model) {
            return model.getLeftY();
        }



}
