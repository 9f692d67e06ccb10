/*
 * Draws a knowledge graph held in a JSONObject (a "nodes" array with id, name and attribute.level,
 * and a "links" array with from/to ids) on a custom View, and lets the user tap nodes and pan the
 * graph. The constructors decode the node bitmaps, give every node a style radius, reorder the
 * nodes, then lay out the lowest level along the vertical middle and each node's direct children
 * on a circle around it. onDraw hands its canvas to draws, which paints link arrows, then each
 * node's mastery-coloured bitmap, label and selection marker. Layout, selection and panning all
 * change the shared JSON objects in place, and touch state sits in static ScratchBuffers fields.
 */
package edu.zenveza.knowledgegraph.Components.Graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import edu.zenveza.knowledgegraph.R;

import app.edu.floatmenu.ScratchBuffers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KgCanvasView extends View{
    private String TAG="KgCanvasView";
    /**
     * Set on every onDraw call; the drawing helpers write into it, so they only work during a draw
     * pass.
     */
    public Canvas canvas;
    public Paint paint;
    public Context context;
    /**
     * Changed in place by this view: nodes gain style, position and selected keys, levels may be
     * decremented, and node order may be swapped.
     */
    public JSONObject kgJson;
    public double width,height;
    /**
     * Position of the level-1 node, refreshed on each draws() call so that labels follow the graph
     * while it is panned.
     */
    private double[] centerCoordinate;  //知识图谱根节点坐标
    /**
     * Copied into every node's style.r by initCanvas, where it serves as the hit-test radius and
     * the arrow offset.
     */
    private double r=75;    //节点默认半径
    public Boolean enable=true;
    private onViewClick mViewClick;
    private OnClickListener myListener;
    public double multiple=1;
    public  Bitmap selectedImg,yellowImgCircle,pinkImgCircle,greenImgCircle,grayImgCircle,yellowImg,pinkImg,greenImg,grayImg,percentImg;
    public KgCanvasView(Context context,JSONObject kgJson,double width,double height) {
        super(context);
        this.context=context;
        this.kgJson=kgJson;
        this.width=width;
        this.height=height;
        paint = new Paint();
        // Link drawing replaces this colour with lgrey before any line is drawn.
        paint.setColor(Color.rgb(135, 178, 249));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);
        initCanvas();
    }
    public KgCanvasView(Context context,JSONObject kgJson,double width,double height,Boolean enable) {
        super(context);
        this.context=context;
        this.kgJson=kgJson;
        this.width=width;
        this.height=height;
        this.enable=enable;
        // Must be set before initCanvas, because initCanvas copies r into every node's style.
        r=30;
        paint = new Paint();
        paint.setColor(Color.rgb(135, 178, 249));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);
        initCanvas();
    }

    /**
     * 绘制画布上两点的连线
     * 通过给定画布上两点的坐标，绘制两点之间的连线
     * */
    private void drawCanvasLines(){
        try {
            // Changes the shared paint on every pass, so this colour is the one that lines
            // actually use.
            paint.setColor(context.getColor(R.color.lgrey));
            JSONArray nodes = kgJson.getJSONArray("nodes");
            if(!kgJson.isNull("links")){
                JSONArray links = kgJson.getJSONArray("links");
                for (int i = 0;i < links.length();i++){
                    JSONObject link = (JSONObject) links.get(i);
                    int from = link.getInt("from");
                    int to = link.getInt("to");
                    JSONObject fromNode = new JSONObject();
                    JSONObject toNode = new JSONObject();
                    for (int j = 0;j < nodes.length();j++){
                        JSONObject node = (JSONObject) nodes.get(j);
                        if(node.getInt("id") == from){
                            fromNode = node;
                        }else if(node.getInt("id") == to){
                            toNode = node;
                        }
                    }
                    // A missing endpoint or a self-link leaves one side as the empty placeholder
                    // object, so that link is skipped. A self-link fails because the else-if never
                    // fills toNode when from equals to.
                    if(fromNode.isNull("position") || toNode.isNull("position"))continue;
                    // Positions are raw double[] values put by this class, so the cast only works
                    // on positions written by paiCenterNode, paiZiNodes or panning.
                    double[] position1 = (double[]) fromNode.get("position");
                    double[] position2 = (double[]) toNode.get("position");
                    canvas.drawLine((float) position1[0], (float) position1[1], (float) position2[0], (float) position2[1], paint);
                    int bevel = 30;
                    int length = 10;
                    //计算箭头方向
                    double angle = Math.atan2(position1[1] - position2[1], position1[0] - position2[0])* 180 / Math.PI;
                    double arrow1Angle = (angle + bevel) * Math.PI / 180;
                    double arrow2Angle = (angle - bevel) * Math.PI / 180;
                    double deltaX = Math.cos(arrow1Angle) * length;
                    double deltaY = Math.sin(arrow1Angle) * length;
                    double deltaX2 = Math.cos(arrow2Angle) * length;
                    double deltaY2 = Math.sin(arrow2Angle) * length;
                    //绘制箭头
                    double r = toNode.getJSONObject("style").getDouble("r");//终点节点半径
                    // Start point on the target's circle facing the source. For source (0,0),
                    // target (100,0) and r 60, angle is 180 and the start is (40,0). The wings at
                    // 210 and 150 degrees then end near (31.3,-5) and (31.3,5), pointing back
                    // toward the source.
                    double startX = (position2[0] + Math.cos(angle * Math.PI / 180) * r);
                    double startY = (position2[1] + Math.sin(angle * Math.PI / 180) * r );
                    canvas.drawLine((float) (startX + deltaX), (float) (startY + deltaY), (float)startX ,(float)startY, paint);
                    canvas.drawLine((float) (startX + deltaX2), (float) (startY + deltaY2),(float)startX ,(float)startY, paint);
                }
            }
        }catch (JSONException e) {
            Log.e("GraphApp", "exception", e);
        }
    }
    /**
     * 绘制画布上文字
     * */
    private void drawCanvasText(double[] position, String text, JSONObject node){
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(context.getColor(R.color.textblack3));
        paint.setTextSize(24);
        paint.setTextAlign(Paint.Align.CENTER);
        // Only the first line of a multi-line name is drawn.
        if(text.contains("\n")){
            text = text.split("\n")[0];
        }
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        int textWidth = rect.width();
        int textHeight = rect.height();
        // Labels are pushed away from the centre node. A node to the right gets its centre-aligned
        // text shifted by half its width plus 24, so the left edge sits 24px right of the node.
        // Nodes in the centre's column put the label below or above.
        if(centerCoordinate != null){
            if(position[0] > centerCoordinate[0]){
                canvas.drawText(text,(float)(position[0] + textWidth/2 + 24), (float)(position[1] + textHeight/4), paint);
            }else if(position[0] < centerCoordinate[0]){
                canvas.drawText(text,(float)(position[0] - textWidth/2 - 24), (float)(position[1] + textHeight/4), paint);
            }else{
                if(position[1] >= centerCoordinate[1]){
                    canvas.drawText(text,(float)(position[0]), (float)position[1] + textHeight*2, paint);
                }else{
                    canvas.drawText(text,(float)(position[0]), (float)position[1] - textHeight - textHeight/2, paint);
                }
            }
        }else{
            // With no level-1 node the label always goes above the node.
            canvas.drawText(text,(float)(position[0]), (float)position[1] - textHeight - textHeight/2, paint);
        }
        if(!node.isNull("selected")){
            try {
                // The marker is drawn after the node bitmap, centred on it, from a half-size copy
                // of selectedImg made anew on each draw.
                if(node.getBoolean("selected")){
                    //创建一个矩阵
                    Matrix matrix = new Matrix();
                    //缩放矩阵
                    matrix.postScale(0.5f, 0.5f, 0.0f, 0.0f);
                    //按矩阵生成缩放后的位图
                    Bitmap destBitmap = Bitmap.createBitmap(selectedImg, 0, 0, selectedImg.getWidth(), selectedImg.getHeight(), matrix, true);
                    canvas.drawBitmap(destBitmap , (float) (position[0]- destBitmap.getWidth() /2) , (float) (position[1] - destBitmap.getHeight()/2), null);
                }
            }catch (JSONException e) {
                Log.e("GraphApp", "exception", e);
            }
        }
    }

    /**
     * 排布指定节点的所有子节点
     */
    private void paiZiNodes(JSONObject node){
        try {
            double[] position = (double[]) node.get("position");
            List<JSONObject> childNodes = findChildNodes(node);
            if(childNodes.size()>0){
                // Children sit on a ring whose radius is a fifth of the view width, whatever the
                // node radius is.
                double r = (width /5);
                // Integer division happens before widening, so 7 children give 51-degree steps
                // rather than 51.43.
                double angle = 360/childNodes.size();
                for (int i = 0; i < childNodes.size();i++){
                    double arrow =(Math.PI/180 * angle * (i));
                    JSONObject childNode = childNodes.get(i);
                    // Angle 0 is straight up and angles grow clockwise. With 4 children and width
                    // 1000 (ring 200), children land 200px above, right of, below and left of the
                    // parent.
                    childNode.put("position",new double[]{position[0]+Math.sin(arrow) * r,(position[1]-Math.cos(arrow)*r)});
                    // Child hit radius and arrow offset become 60, but the drawn bitmap size does
                    // not depend on it.
                    childNode.getJSONObject("style").put("r",60);
                }
            }
        }catch (JSONException e) {
            Log.e("GraphApp", "exception", e);
        }
    }
    /**
     * 为选中的节点添加选中标记
     **/
    public void addSelectedStatus(int nodeId){
        try {
            // Clearing sign stops draws() from auto-selecting nodes for the rest of this view's
            // life.
            sign = false;
            JSONArray nodes = kgJson.getJSONArray("nodes");
            for (int i = 0;i < nodes.length();i++){
                JSONObject node = nodes.getJSONObject(i);
                // Only the matching node keeps the selected key, and every other node loses it, so
                // at most one marker shows when ids are unique.
                if(nodeId == node.getInt("id")){
                    node.put("selected",true);
                }else{
                    if(!node.isNull("selected")){
                        node.remove("selected");
                    }
                }
            }
        }catch (JSONException e){
            Log.e("GraphApp", "exception", e);
        }
    }
    /**
     * While true, each draws() pass may add selected flags from superiorUri or from the last node
     * in the array.
     */
    public Boolean sign=true;
    /**
     * 开始绘制图形
     */
    public void draws() {
        try {
            // Lines go first so node bitmaps cover the line ends under each node.
            drawCanvasLines();
            JSONArray nodes = kgJson.getJSONArray("nodes");
            String superiorUri="";
            if(!kgJson.isNull("superiorUri")){
                superiorUri=kgJson.getString("superiorUri");
            }
            // If several nodes have level 1, the last one in the array becomes the label centre.
            for(int i=0;i<nodes.length();i++){
                JSONObject node = nodes.getJSONObject(i);
                JSONObject attribute = node.getJSONObject("attribute");
                if(attribute.getInt("level") ==  1){
                    centerCoordinate = (double[]) node.get("position");
                }
            }
            for(int j=0;j<nodes.length();j++){
                JSONObject node = nodes.getJSONObject(j);
                // opt returns null when there is no position, and location is used only inside the
                // position check below.
                double[] location = (double[]) node.opt("position");
                String text = node.getString("name");
                Bitmap destBitmap = grayImgCircle;
                int percentValue = -2;//得分百分比值
                Boolean hasMastery=false;//是否有百分比值
                // With a superiorUri, every node whose attribute.ruleUri equals it is marked
                // selected. Otherwise only the last node in the array is marked. The flags stay
                // once set.
                if(!"".equals(superiorUri)&&sign){
                    if(!node.isNull("attribute")&&!node.getJSONObject("attribute").isNull("ruleUri")&&superiorUri.equals(node.getJSONObject("attribute").getString("ruleUri"))){
                        node.put("selected", true);
                    }

                }else{
                    if(j==nodes.length()-1&&sign){
                        node.put("selected", true);
                    }
                }
                if(!node.isNull("position")){
                    //取出树节点URI
                    String uri = node.getJSONObject("attribute").isNull("ruleUri") ? node.getJSONObject("attribute").isNull("uri") ? "" : node.getJSONObject("attribute").getString("uri") : node.getJSONObject("attribute").getString("ruleUri");
                    if (!node.isNull("attribute")) {
                        JSONObject attribute = node.getJSONObject("attribute");
                        if (!attribute.isNull("averMastery")) {
                            String averMastery = attribute.getString("averMastery");
                            if (averMastery.contains("%")) {
                                // "72.5%" gives 72 from the part before the dot, and "80%" gives
                                // 80. A value without % keeps -2 yet still counts as having
                                // mastery, so it shows grey.
                                percentValue = averMastery.contains(".") ? Integer.parseInt(averMastery.split("\\.")[0]) : Integer.parseInt(averMastery.replace("%", ""));
                            }
                            hasMastery = true;
                        }
                    }
                    // A uri containing # selects the circle bitmaps, and any other uri selects the
                    // status bitmaps.
                    if (uri.contains("#")) {
                        if (hasMastery) {
                            // 60 shows pink, 61 to 85 yellow, 86 to 100 green. Above 100 no branch
                            // matches, so destBitmap keeps its initial grayImgCircle even in the
                            // status set.
                            if (percentValue < 0) {
                                destBitmap = grayImgCircle;      //灰  无数据
                            } else if (percentValue <= 60) {
                                destBitmap = pinkImgCircle;      //红  60以下
                            } else if (percentValue <= 85) {
                                destBitmap = yellowImgCircle;    //黄  60-85
                            } else if (percentValue <= 100) {
                                destBitmap = greenImgCircle;     //绿  85-100
                            }
                        } else {
                            destBitmap = grayImgCircle;      //灰  无数据
                        }
                    } else {
                        if (hasMastery) {
                            if (percentValue < 0) {
                                destBitmap = grayImg;      //灰  无数据
                            } else if (percentValue <= 60) {
                                destBitmap = pinkImg;      //红  60以下
                            } else if (percentValue <= 85) {
                                destBitmap = yellowImg;    //黄  60-85
                            } else if (percentValue <= 100) {
                                destBitmap = greenImg;     //绿  85-100
                            }
                        } else {
                            destBitmap = grayImg;      //灰  无数据
                        }
                    }
                    //创建一个矩阵
                    Matrix matrix = new Matrix();
                    //缩放矩阵
                    matrix.postScale(0.7f, 0.7f, 0.0f, 0.0f);
                    //按矩阵生成缩放后的位图
                    Bitmap destBitmap1 = Bitmap.createBitmap(destBitmap, 0, 0, destBitmap.getWidth(), destBitmap.getHeight(), matrix, true);
                    canvas.drawBitmap(destBitmap1, (float) (location[0] - destBitmap1.getWidth() / 2), (float) (location[1] - destBitmap1.getHeight() / 2), null);
                    drawCanvasText(location, text, node);
                }
            }
        } catch (JSONException e) {
            Log.e("GraphApp", "exception", e);
        }
    }
    /**
     * 根据节点id 返回节点指定线段下级的所有节点
     */
    public List<JSONObject> findChildNodes(JSONObject node){
        // Collects nodes that this node links to and that sit exactly one level deeper. The list
        // stays empty when links is absent, since the exception is caught.
        List<JSONObject> childrenNodes = new ArrayList<JSONObject>();
        try {
            int nodeId = node.getInt("id");
            JSONArray links = kgJson.getJSONArray("links");
            for (int i = 0;i < links.length();i++){
                JSONObject link = links.getJSONObject(i);
                if(link.getInt("from") == nodeId ){
                    JSONObject targetNode = findNodeById(link.getInt("to"));
                    // indexOf drops duplicate links to the same node object, and links to unknown
                    // ids are skipped because findNodeById returns null for them.
                    if(targetNode != null && !targetNode.isNull("id") && targetNode.getJSONObject("attribute").getInt("level")-node.getJSONObject("attribute").getInt("level") ==1 && childrenNodes.indexOf(targetNode) < 0){
                        childrenNodes.add(targetNode);
                    }
                }
            }
        }catch (JSONException e){
            Log.e("GraphApp", "exception", e);
        }
        return childrenNodes;
    }
    /**
     * 根据id从json数据中返回节点对象
     * @return JSONObject
     */
    public JSONObject findNodeById(int nodeId){
        // Linear scan that returns the first node with the id, or null when there is none or the
        // nodes array cannot be read.
        try {
            JSONArray nodes = kgJson.getJSONArray("nodes");
            for(int i=0;i<nodes.length();i++){
                JSONObject node = nodes.getJSONObject(i);
                if(nodeId == node.getInt("id")){
                    return node;
                }
            }
        }catch (JSONException e){
            Log.e("GraphApp", "exception", e);
        }
        return null;
    }

    /**
     * 计算两点间距离
     * */
    public double getDistance(double x1, double y1, double x2, double y2){
        return Math.sqrt(Math.pow(x1-x2,2) + Math.pow(y1-y2,2));
    }
    /**
     * Reads a raw resource into a Bitmap and always closes the stream. The result is null when
     * BitmapFactory cannot decode the data.
     */
    private Bitmap decodeRaw(int resId){
        InputStream in = getResources().openRawResource(resId);
        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                Log.e("GraphApp", "exception", e);
            }
        }
        return bmp;
    }
    /**
     * 初始化画布的数据
     */
    public void initCanvas() {

        // Every bitmap must be loaded here before the first draw, because draws and drawCanvasText
        // scale them without null checks.
        yellowImgCircle = decodeRaw(R.drawable.img_circle_yellow);
        pinkImgCircle = decodeRaw(R.drawable.img_circle_red);
        greenImgCircle = decodeRaw(R.drawable.img_circle_green);
        grayImgCircle = decodeRaw(R.drawable.img_circle_grey);

        yellowImg = decodeRaw(R.drawable.img_zhuangtai1_yellow);//黄
        pinkImg = decodeRaw(R.drawable.img_zhuangtai3_red);//红
        greenImg = decodeRaw(R.drawable.img_zhuangtai2_lv);//绿
        grayImg = decodeRaw(R.drawable.img_zhuangtai4_grey);//灰

        selectedImg = decodeRaw(R.drawable.img_xuanzhong);
        percentImg = decodeRaw(R.drawable.img_kg_percent);
        try {
            JSONArray nodes = kgJson.getJSONArray("nodes");
            int rootIdx = 0;
            for (int j=0;j<nodes.length();j++){
                JSONObject node = nodes.getJSONObject(j);
                JSONObject style = new JSONObject();
                JSONObject attribute = node.getJSONObject("attribute");
                // The last level-1 node in the array becomes centerNode.
                if(attribute.getInt("level") == 1){
                    centerNode = node;
                    rootIdx = j;
                }
                // Every node gets a fresh style object with the default radius, replacing any
                // style it already had.
                style.put("r",r);
                node.put("style",style);
            }
            // Swaps the centre with each node one level below it, so the centre moves toward later
            // indices. For [A(child), C(centre), B(child)] the passes give [C,A,B], then [A,C,B],
            // then [A,B,C].
            for (int j=0;j<nodes.length();j++){
                JSONObject node = nodes.getJSONObject(j);
                // Without a level-1 node the order is left as it is.
                if(centerNode == null)break;
                if(node.getJSONObject("attribute").getInt("level") - centerNode.getJSONObject("attribute").getInt("level") ==1){
                    nodes.put(rootIdx,node);
                    nodes.put(j,centerNode);
                    rootIdx = j;
                }
            }
            // Layout runs on the reordered array, so that order decides the left-to-right
            // placement.
            initPosition(kgJson);
        }catch (JSONException e){
            Log.e("GraphApp", "exception", e);
        }
    }

    /**
     * 布局
     */
    public void initPosition(JSONObject kgJson){
        try {
            JSONArray nodes = kgJson.getJSONArray("nodes");
            List<Integer> levels = new ArrayList<>();
            Map<Integer,List> levelNodes = new HashMap<>();
            // Records each distinct level once, with an empty group list for each.
            for (int i=0;i<nodes.length();i++){
                JSONObject node = nodes.getJSONObject(i);
                int level = node.getJSONObject("attribute").getInt("level");
                if(!levels.contains(level)){
                    levels.add(level);
                    levelNodes.put(level,new ArrayList());
                }
            }
            Collections.sort(levels);
            // With more than two levels, every level above 1 is lowered by one in the JSON and the
            // deepest level is dropped. Levels 1, 2, 3 become 1, 1, 2, so original level-2 nodes
            // join the first group.
            if(levels.size()>2){
                //消除最后一层 且第一层是中心点 自动上移
                for (int i=0;i<nodes.length();i++){
                    JSONObject attribute = nodes.getJSONObject(i).getJSONObject("attribute");
                    if(attribute.getInt("level") > 1){
                        attribute.put("level",attribute.getInt("level") -1);
                    }
                }
                levels.remove(levels.size() - 1);
            }
            for (int i=0;i<nodes.length();i++){
                JSONObject node = nodes.getJSONObject(i);
                int level = node.getJSONObject("attribute").getInt("level");
                // Each node is appended to its level's group. Every remaining level already has a
                // list, so the null branch creates nothing that is kept.
                for (int max : levels){
                    if(level == max){
                        List list = levelNodes.get(max);
                        if(list==null){
                            list = new ArrayList();
                        }
                        list.add(node);
                    }
                }

            }
            int circleWidth = 0;
            //计算各层中最多的节点个数
            for (int m=0;m<levels.size();m++){
                if(circleWidth<levelNodes.get(levels.get(m)).size()){
                    circleWidth = levelNodes.get(levels.get(m)).size();
                }
            }
            if(levels.size()>0){
                // Only the lowest-level group is placed directly. Deeper nodes get positions only
                // as children of those nodes, and any other node keeps no position and is neither
                // drawn nor hit.
                paiCenterNode(levelNodes.get(levels.get(0)));
            }
        } catch (JSONException e) {
            Log.e("GraphApp", "exception", e);
        }
        Log.d("GraphApp","--------------布局完毕-----------------");
    }
    /**
     * Lays the lowest-level nodes along the vertical middle and arranges the children of each one.
     * With r 75 and three nodes, x is 150, 600 and 1050. A single node goes to width/2.
     */
    public void paiCenterNode(List<JSONObject> levelCenterNodes){
        double xIndex = 0;
        if(levelCenterNodes==null||levelCenterNodes.size()==0){
            return;
        }
        for (int n=0;n<levelCenterNodes.size();n++){
            JSONObject node = levelCenterNodes.get(n);
            try {
                double r = node.getJSONObject("style").getDouble("r");
                // A zero xIndex marks the first node, since later nodes always add a positive
                // step.
                if(xIndex == 0){
                    if(n==levelCenterNodes.size()-1){
                        xIndex = width/2;
                    }else{
                        xIndex += (r*2);
                    }
                }else{
                    xIndex += (r*6);
                }
                // y is slightly below the vertical middle, by a quarter of the radius.
                node.put("position",new double[]{xIndex,(height/2)+(r/4)});
                paiZiNodes(node);
            }catch (JSONException e){
                Log.e("GraphApp", "exception", e);
            }
        }
    }
    /**
     * 绘制
     */
    @Override
    public void onDraw(Canvas canvas) {
        // The canvas must be stored before draws(), because every drawing helper uses this field.
        this.canvas = canvas;
        //开始绘制图形
        draws();
    }

    /**
     * 测量
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size comes from View's default handling. Layout uses the width and height
        // passed to the constructor instead.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int hightSize = MeasureSpec.getSize(heightMeasureSpec);
    }

    /**
     * 根据坐标判断点击的是哪个节点
     *
     * */
    public JSONObject judgeBorder(double x, double y){
        // Returns the first node in array order whose circle (style.r) contains the point, so
        // earlier nodes win where circles overlap. Returns null on a miss.
        try {
            JSONArray nodes = kgJson.getJSONArray("nodes");
            for (int i = 0;i < nodes.length();i++){
                JSONObject node = nodes.getJSONObject(i);
                if(node.isNull("position")){
                    continue;
                }
                double[] position = (double[]) node.get("position");
                double r = node.getJSONObject("style").getDouble("r");
                if(getDistance(x,y,position[0],position[1])<=r){
                    return node;
                }
            }
        }catch (JSONException e){
            Log.e("GraphApp", "exception", e);
        }
        return null;
    }

    /**
     * 手指触摸事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keeps parents from taking the gesture, so drags pan the graph instead of scrolling a
        // container.
        this.getParent().requestDisallowInterceptTouchEvent(true);
        // State is read once, before this event changes it, and is shared through static fields by
        // every instance.
        int state = ScratchBuffers.touchState;
        JSONObject clickNode;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press that hits a node selects it before either listener runs, so both
                // callbacks see the node already marked.
                if ((clickNode = judgeBorder(event.getX(), event.getY())) != null) {
                    try {
                        addSelectedStatus(clickNode.getInt("id"));
                        this.clickNode = clickNode;
                        // Both the click listener and the onViewClick callback must be registered
                        // before a node can be tapped, because neither is null-checked.
                        myListener.onClick(this);
                        mViewClick.onClick(clickNode);
                    } catch (JSONException e) {
                        Log.e("GraphApp", "exception", e);
                    }
                }
                // Every press, on a node or not, arms the press-then-drag sequence.
                ScratchBuffers.touchState = ScratchBuffers.pressedState;
                break;
            case MotionEvent.ACTION_MOVE:
                // The first move only records the touch point and switches to dragging, so it does
                // not shift the graph.
                if (state == ScratchBuffers.pressedState) {
                    ScratchBuffers.touchState = ScratchBuffers.draggingState;
                    ScratchBuffers.lastTouch[0] = event.getX();
                    ScratchBuffers.lastTouch[1] = event.getY();
                } else if (state == ScratchBuffers.draggingState) {
                    try {
                        //滑动页面
                        JSONArray nodes = kgJson.getJSONArray("nodes");
                        // Panning shifts every positioned node by the delta since the last move.
                        // centerCoordinate follows on the next draw because it is read back from
                        // the positions.
                        for (int k = 0; k < nodes.length(); k++) {
                            JSONObject node = nodes.getJSONObject(k);
                            if (node.isNull("position")) {
                                continue;
                            }
                            // lastTouch is updated only after the loop, so each node in this event
                            // is shifted by the same delta.
                            double moveX = event.getX() - ScratchBuffers.lastTouch[0];
                            double moveY = event.getY() - ScratchBuffers.lastTouch[1];
                            double[] position = (double[]) node.get("position");
                            node.put("position", new double[]{position[0] + moveX, position[1] + moveY});
                        }
                        ScratchBuffers.lastTouch[0] = event.getX();
                        ScratchBuffers.lastTouch[1] = event.getY();
                    } catch (JSONException e) {
                        Log.e("GraphApp", "exception", e);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                ScratchBuffers.touchState = ScratchBuffers.idleState;
                break;
            case MotionEvent.ACTION_CANCEL:
                ScratchBuffers.touchState = ScratchBuffers.idleState;
                break;
        }
        // Every event triggers a redraw, including a press that hits nothing.
        invalidate();
        // Returning true keeps the later move and up events of the gesture coming to this view.
        return true;
    }

    /**
     * Keeps the listener for this class only, without passing it to View, so it runs only when a
     * press lands on a node.
     */
    @Override
    public void setOnClickListener(OnClickListener l){
        myListener=l;
    }
    /**
     * clickNode holds the last tapped node. centerNode is the level-1 node picked in initCanvas
     * and stays null when there is none.
     */
    public JSONObject clickNode,centerNode;

    /**
     * Registers the callback that receives the tapped node's JSON object, which is the same object
     * stored in kgJson.
     */
    public void kgViewClick(KgCanvasView.onViewClick mViewClick) {
        this.mViewClick = mViewClick;
    }
    /**
     * Callback that receives the tapped node after its selected flag is set.
     */
    public interface onViewClick {
        void onClick(JSONObject node);
    }
}
