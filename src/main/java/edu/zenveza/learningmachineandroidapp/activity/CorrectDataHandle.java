/*
 * Sends correction requests for FastCorrectActivity over a socket and handles the replies. The
 * sendCorrectMessage overloads turn cached bitmaps into a papers payload and open the socket.
 * correctSendReq resubmits an earlier session's course, with flagged sections merged in, under a
 * fresh session id. checkCorrectionSuccessd decides whether a reply goes to manageCorrectSucceed,
 * which feeds each streamed socketstatuscode stage into the QuizSession through SolutionRestorer,
 * or to manageCorrectFailed, which maps error codes to handler messages and dialogs. All state
 * lives on the activity's public fields (handler, correctContext, sessionid, isfinish,
 * webSocketApi), plus hasReceivePictureMsg here.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ralvirix.common.CommonData.Discipline;

import lib.base.common.user.AppInfo;
import app.image.BitmapCache;
import app.image.ImageCodec;
import quiz.progress.QuizSession;
import quiz.progress.QuizSessionCache;
import app.daldera.restore.SolutionRestorer;
import app.socket.MessageSender;
import app.socket.SocketManager;
import feature.account.limit.dialog.ErrorDialogs;
import feature.account.limit.dialog.ServiceType;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//接收批改的消息处理
public class CorrectDataHandle {
    /**
     * Owning screen, set once by the constructor; every method reads and changes its public fields
     * directly instead of keeping copies.
     */
    private FastCorrectActivity activity;

    public CorrectDataHandle(FastCorrectActivity context) {
        this.activity = context;
    }

    /**
     * Set only by a 100201 status. Until then, the stage and failure branches that check it post
     * message 13 with argument 100 themselves. Nothing in this class resets it, so it stays true
     * for the rest of this object's life.
     */
    public boolean hasReceivePictureMsg = false;


    /**
     * Returns true only when the lowercase key resultcode equals "200" and a content key is
     * present. Every other shape returns false, including resultcode 500, the camel-case
     * resultCode key, or a JSONException. For example, {"resultcode":"200"} without content gives
     * false.
     */
    public boolean checkCorrectionSuccessd(JSONObject obj) {
        try {
            if (obj.has("resultcode") && "200".equals(obj.getString("resultcode")) && obj.has("content")) {
                // 顶层 resultcode=200 且含 content → 成功
                return true;
            } else if (obj.has("resultcode") && "500".equals(obj.getString("resultcode"))) {
                return false;
            } else if (obj.has("resultCode")) {
                if ("500".equals(obj.getString("resultCode"))) {
                    return false;
                } else {
                    return false;
                }
            }
        } catch (JSONException e) {
            // The exception is only logged, and control falls through to the final false.
            Log.e("CorrectApp", "exception", e);
        }
        return false;
    }

    //发送长连接
    public void correctSendReq() {
        // Rebuilds the previous session's course with the user's flagged sections, then resubmits
        // it under a new session id. Nothing is sent when no cached session matches the current
        // sessionid.
        try {
            activity.webSocketApi = new MessageSender(activity.getApplicationContext());
            // Flagged sections keyed by suite index, then section index. They are read from the
            // current context before that context is replaced below.
            Map<Integer, Map<Integer, JSONObject>> suiteJsons = activity.correctContext.getFlaggedMap();
            QuizSession oldCorrectContext = QuizSessionCache.find(AppInfo.getUserId(activity), activity.sessionid);
            if (oldCorrectContext != null) {
                JSONObject soutijson = oldCorrectContext.getCourse();
                for (Integer suiteIndex : suiteJsons.keySet()) {
                    Map<Integer, JSONObject> subSuiteJsons = suiteJsons.get(suiteIndex);
                    for (Integer sectionindex : subSuiteJsons.keySet()) {
                        JSONObject subSuiteJson = subSuiteJsons.get(sectionindex);
                        JSONArray sections = soutijson.getJSONArray("suites").getJSONObject(suiteIndex).getJSONArray("sections");
                        // JSONArray.put at an index replaces the element there, so each flagged
                        // section overwrites the original at the same position; an index past the
                        // end pads the array with nulls.
                        sections.put(sectionindex, subSuiteJson);
                    }
                }
                // Only the first suite is renumbered: each of its sections gets sectionindex equal
                // to its array position, so three sections get 0, 1 and 2.
                JSONArray sectionlists = soutijson.getJSONArray("suites").getJSONObject(0).getJSONArray("sections");
                for (int i = 0; i < sectionlists.length(); i++) {
                    soutijson.getJSONArray("suites").getJSONObject(0).getJSONArray("sections").getJSONObject(i).put("sectionindex", i);
                }
                // The original labels go into the originalimgpath array. The base64 history list
                // is kept aside to seed the new context.
                List<String> orglist = oldCorrectContext.getLabels();
                JSONArray orgimgpathlist = new JSONArray();
                for (int i = 0; i < orglist.size(); i++) {
                    orgimgpathlist.put(i, orglist.get(i));
                }
                List<String> base64list = oldCorrectContext.getHistory();

                soutijson.put("mku", true);
                soutijson.put("originalimgpath", orgimgpathlist);
                soutijson.put("correctfrom", "learningMachine");
                soutijson.put("discipline", Discipline.getSubject());
                soutijson.put("correcttype",activity.correctType);
                // The old session is removed from the cache only after everything needed has been
                // read from it. The new context gets the same history and labels, so later stages
                // restore against the same images.
                QuizSessionCache.remove(AppInfo.getUserId(activity), activity.sessionid);
                activity.sessionid = String.valueOf(SocketManager.generateSessionId());
                activity.correctContext = QuizSessionCache.create(AppInfo.getUserId(activity), activity.sessionid);
                activity.correctContext.setHistory(base64list);
                activity.correctContext.setLabels(orglist);
                activity.contentShowFragment.setSessionId(activity.sessionid);
				// The old context, not the freshly created one, is the one handed to
				// openWebSocket.
				activity.openWebSocket(soutijson, "CorrectExercise", oldCorrectContext);

                // correctAnswer sets the label to the detailed-correction text and
                // correctImportantStep to the answer-correction text; any other type leaves the
                // label unchanged.
                switch (activity.correctType){
                    case "correctAnswer":
                        activity.correct_type_text.setText("详细批改");
                        break;
                    case "correctImportantStep":
                        activity.correct_type_text.setText("答案批改");
                        break;
                    }
            }
        } catch (Exception e) {
            // Any failure, such as a missing suites or sections key, is only logged. If it happens
            // after the cache swap above, the session id has already changed.
            Log.e("CorrectApp", "exception", e);
        }
    }

    // 连接异常提示进度
    public void errorMessage(int tag, String msg) throws JSONException {
        // Each handled tag closes the socket and posts message 1 with quit set to true. The guards
        // differ: 104 acts only while the activity is reconnecting, while 100, 101 and 102 act
        // only before the correction has finished.
        switch (tag) {
            case 104:
                //如果正在重连
                if (activity.reconnection) {
                    activity.webSocketApi.close();
                    if (activity.handler != null) {
                        Message handlerMessage = activity.handler.obtainMessage(1,
                                new JSONObject().put("msg", "服务器繁忙，请稍后重试。").put("quit", true)
                        );
                        activity.handler.sendMessage(handlerMessage);
                    }
                    activity.finishProgressBar();
                    // Clearing reconnection means a later 104 is ignored until the activity sets
                    // reconnection again.
                    activity.reconnection = false;
                }
                break;
            case 100:
                if (!activity.isfinish) {
                    Log.e("", msg);
                    activity.webSocketApi.close();
                    if (activity.handler != null) {
                        Message handlerMessage = activity.handler.obtainMessage(1, new JSONObject().put("msg", "移动数据或Wi-Fi网络连接异常，请检查网络后重试。").put("quit", true));
                        activity.handler.sendMessage(handlerMessage);
                    }
                    activity.finishProgressBar();
                    // 101 and 102 below also set sign_connection to -1, but 104 does not.
                    activity.sign_connection = -1;
                }
                break;
            // Unlike tag 100, this branch does not call finishProgressBar. 102 is SocketManager's
            // "服务器连接失败" (no link within 20 s). Tags other than 104, 100, 101 and 102 are ignored.
            case 101:
            case 102:
                if (!activity.isfinish) {
                    Log.e("", msg);
                    activity.webSocketApi.close();
                    if (activity.handler != null) {
                        Message handlerMessage = activity.handler.obtainMessage(1, new JSONObject().put("msg", "系统繁忙，请稍后重试。").put("quit", true));
                        activity.handler.sendMessage(handlerMessage);
                    }
                    activity.sign_connection = -1;
                }
                break;
        }
    }

    // 批改失败处理
    public void manageCorrectFailed(final JSONObject obj) throws JSONException {
        // Failures are classified in order: a top-level code of 4021 or 4022, then a missing
        // content object, then content without finish, then content with finish, switched on
        // socketstatuscode. Each earlier case returns before the later ones are tried.
        try {
            activity.webSocketApi.finishSession();
        } catch (Exception e) {
            Log.e("CorrectApp", "socketFinish() 失败, 不阻断失败处理", e);
        }

        // 顶层 code 为 4021/4022 时弹出对应提示
        final int v3Code = obj.optInt("code", 0);
        // optInt defaults to 0, so a missing or non-numeric code skips this branch.
        if (v3Code == 4021 || v3Code == 4022) {
            if (activity.handler != null) {
                // isfinish is set here only when a handler exists, unlike the
                // content-without-finish branch, which sets it regardless.
                activity.isfinish = true;
                activity.handler.sendEmptyMessage(5);
            }
            // runOnUiThread posts the progress-bar and dialog work to the activity's main thread;
            // act is a final local so the anonymous Runnable can use it.
            final FastCorrectActivity act = activity;
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        act.finishProgressBar();
                    } catch (Throwable ignore) {
                        Log.w("CorrectApp", "finishProgressBar failed", ignore);
                    }
                    if (v3Code == 4021) {
                        ErrorDialogs.showCode4021Dialog(act, ServiceType.CORRECT);
                    } else {
                        ErrorDialogs.showCode4022Dialog(act, ServiceType.CORRECT);
                    }
                }
            });
            return;
        }

        // optJSONObject returns null when content is absent or is not an object, which selects the
        // envelope branch below.
        JSONObject contentJson = obj.optJSONObject("content");
        if (contentJson == null) {
            if (activity.handler != null) {
                activity.isfinish = true;
                activity.handler.sendEmptyMessage(5);
            }
            try {
                JSONObject jsonobj = new JSONObject();
                // 无 content 时取顶层 message，为空则用通用文案
                String msg = obj.optString("message", "");
                if (TextUtils.isEmpty(msg)) msg = "出现未知异常，请反馈问题或终止操作。";
                jsonobj.put("msg", msg);
                jsonobj.put("quit", false);
                // Here errorCode comes from the top-level code; in the next branch it comes from
                // content.socketstatuscode. Both branches post message 2 with quit set to false.
                jsonobj.put("errorCode", obj.optInt("code", 0));
                if (activity.handler != null) {
                    Message handlerMessage = activity.handler.obtainMessage(2, jsonobj);
                    activity.handler.sendMessage(handlerMessage);
                }
            } catch (JSONException e) {
                Log.e("CorrectApp", "manageCorrectFailed(V3 信封)", e);
            }
            return;
        }

        // Content without a finish key uses content.cause as the text, falling back to the generic
        // text when cause is empty.
        if (!contentJson.has("finish")) {
            activity.isfinish = true;
            if (activity.handler != null) {
                activity.handler.sendEmptyMessage(5);
            }
            try {
                JSONObject jsonobj = new JSONObject();
                String msg = contentJson.optString("cause", "");
                if (TextUtils.isEmpty(msg)) msg = "出现未知异常，请反馈问题或终止操作。";
                jsonobj.put("msg", msg);
                jsonobj.put("quit", false);
                jsonobj.put("errorCode", contentJson.optInt("socketstatuscode", 0));
                if (activity.handler != null) {
                    Message handlerMessage = activity.handler.obtainMessage(2, jsonobj);
                    activity.handler.sendMessage(handlerMessage);
                }
            } catch (JSONException e) {
                Log.e("CorrectApp", "manageCorrectFailed(content 缺 finish)", e);
            }
            return;
        }


        if (contentJson.has("finish")) {
            activity.isfinish = true;
            if (activity.handler != null) {
                activity.handler.sendEmptyMessage(5);
            }
            // A missing socketstatuscode stays 0 and reaches the default case. That case posts
            // message 2 with quit set to true, the only quit-true message in this method.
            int socketstatuscode = 0;
            String cause = "";
            if (contentJson.has("socketstatuscode")) {
                socketstatuscode = contentJson.getInt("socketstatuscode");
            }
            if (contentJson.has("cause")) {
                cause = contentJson.getString("cause");
            }
            switch (socketstatuscode) {
                // 100401 posts message 12 with a plain string instead of a JSON payload, and never
                // posts message 13.
                case 100401://图片上传资源服务器错误
                    if (activity.handler != null) {
                        activity.handler.sendMessage(activity.handler.obtainMessage(12, "图片上传资源服务器错误！"));
                    }
                    break;

                case 100402://无有效识别内容
                    // If 100201 never arrived, message 13 with 100 is posted first, then the
                    // failure text.
                    if (!hasReceivePictureMsg) {
                        if (activity.handler != null) {
                            activity.handler.sendMessage(activity.handler.obtainMessage(13, 100));
                        }
                    }
                    if (activity.handler != null) {
                        activity.handler.sendMessage(activity.handler.obtainMessage(2, new JSONObject().put("msg", "无有效识别内容，请重新上传图片。").put("quit", false)));
                    }

                    break;
                // 100404 to 100406 share one payload sent as message 16 that also carries
                // errorCode. 100402 and the server group below use message 2 without errorCode.
                case 100404://不在支持批改的范围内
                case 100405:
                case 100406:
                    if (!hasReceivePictureMsg) {
                        if (activity.handler != null) {
                            activity.handler.sendMessage(activity.handler.obtainMessage(13, 100));
                        }
                    }
                    if (activity.handler != null) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("msg", "识别成功，但不在支持批改的目标范围内，请重新上传其他题目。");
                        jsonObject.put("quit", false);
                        jsonObject.put("errorCode", socketstatuscode);
                        Message handlerMessage = activity.handler.obtainMessage(16, jsonObject);
                        activity.handler.sendMessage(handlerMessage);
                    }
                    break;
                // 100403 and 100500 through 100505 all map to the same server-busy text with quit
                // set to false.
                case 100403://服务器开小差
                case 100500:
                case 100501:
                case 100502:
                case 100503:
                case 100504:
                case 100505:
                    if (!hasReceivePictureMsg) {
                        if (activity.handler != null) {
                            activity.handler.sendMessage(activity.handler.obtainMessage(13, 100));
                        }
                    }
                    if (activity.handler != null) {
                        activity.handler.sendMessage(activity.handler.obtainMessage(2, new JSONObject().put("msg", "服务器开小差了，请返回重试~").put("quit", false)));
                    }
                    break;
                default:
                    if (activity.handler != null) {
                        activity.handler.sendMessage(activity.handler.obtainMessage(2, new JSONObject().put("msg", "出现未知异常，请反馈问题或终止操作。").put("quit", true)));
                    }
                    break;
            }
        }
    }

    // 接收推送批改信息
    public int manageCorrectSucceed(JSONObject obj) throws JSONException {
        // Called once per streamed message. getJSONObject throws when content is missing, so
        // content must be present, which checkCorrectionSuccessd ensures. Returns the
        // socketstatuscode; 0, when it is absent, matches no case and changes nothing.
        JSONObject contentjson = obj.getJSONObject("content");

        String appKey = AppInfo.getUserId(activity);
        // Resolves the context lazily: the one cached for this user and sessionid is reused,
        // otherwise a new one is created, so the stages below never see null.
        if (activity.correctContext == null) {
            activity.correctContext = QuizSessionCache.find(appKey, activity.sessionid);
            if (activity.correctContext == null) {
                activity.correctContext = QuizSessionCache.create(appKey, activity.sessionid);
            }
        }
        int socketstatuscode =0;
        if(contentjson.has("socketstatuscode")) {//如果含有socketstatuscode
            socketstatuscode = contentjson.getInt("socketstatuscode");
        }
        // 100200 ends the stream. It posts message 5, loads the final result view and the whole
        // page, closes the session, and returns before the switch.
        if(socketstatuscode == 100200){
            if(activity.handler != null) {
                activity.handler.sendEmptyMessage(5);
            }
            activity.loadSocketMessage("showTypeCorretResult",false);
            activity.loadWholePageMessage();
            Log.d("webSocketApi","长链接数据获取完毕时间"+System.currentTimeMillis());
            //关闭长连接
            activity.webSocketApi.finishSession();
            return socketstatuscode;
        }
        switch (socketstatuscode) {
            case 100202://给布局
                // The same guard opens most stages. While 100201 is missing, every stage message
                // posts message 13 with 100 again, because only 100201 sets the flag.
                if(!hasReceivePictureMsg){
                    if(activity.handler!=null){
                        activity.handler.sendMessage(activity.handler.obtainMessage(13,100));
                    }
                }
                // Layout is applied only while the context has no course, so repeated 100202
                // messages are ignored. The stem list is shown only when getExtraScore of the
                // current score exceeds 1: a value of 2 shows it and 1 does not.
                if(activity.correctContext.getCourse() == null) {
                    if (SolutionRestorer.applyLayout(activity.correctContext, contentjson, -1)){
                        if(activity.correctContext.getExtraScore(activity.correctContext.getScore())>1){
                            activity.loadSocketMessage("showTypeStemList",false);
                        }
                        activity.loadSocketMessage("showTypeVision",false);
                    }
                }
                break;
            case 100203://给流程
                if(!hasReceivePictureMsg){
                    if(activity.handler!=null){
                        activity.handler.sendMessage(activity.handler.obtainMessage(13,100));
                    }
                }
                // The procedure is applied on every 100203, and the view reloads only when
                // applyProcedure returns true. Every SolutionRestorer call here passes -1 as its
                // last argument.
                if(SolutionRestorer.applyProcedure(activity.correctContext, contentjson, -1)){
                    activity.loadSocketMessage("showTypeProcedure",false);
                }
                // currentprogress is saved together with the context's current score and total,
                // then pushed to the fragment. A missing sectionprocedurejson makes getJSONObject
                // throw to the caller.
                if(contentjson.getJSONObject("sectionprocedurejson").has("currentprogress")){
                    String currentprogress = contentjson.getJSONObject("sectionprocedurejson").getString("currentprogress");
                    activity.correctContext.saveAnswer(activity.correctContext.getScore(),activity.correctContext.getTotal(),currentprogress);
                    activity.contentShowFragment.updateProgress(currentprogress);
                }
                break;
            case 100204://给答案
                if(!hasReceivePictureMsg){
                    if(activity.handler!=null){
                        activity.handler.sendMessage(activity.handler.obtainMessage(13,100));
                    }
                }
                // 100204 applies step results and 100205 applies whole sections; both reload the
                // result view only on success.
                boolean appendAnswersResult = SolutionRestorer.applyStepCorrect(activity.correctContext, contentjson, -1);
                if(appendAnswersResult){
                    activity.loadSocketMessage("showTypeCorretResult",false);
                }
                break;
            case 100205:
                if(!hasReceivePictureMsg){
                    if(activity.handler!=null){
                        activity.handler.sendMessage(activity.handler.obtainMessage(13,100));
                    }
                }
                boolean appendSectionCorrectResult = SolutionRestorer.applySections(activity.correctContext, contentjson, -1);
                if(appendSectionCorrectResult){
                    activity.loadSocketMessage("showTypeCorretResult",false);
                }
                break;
            case 100201:
                // 100201 sets the flag before posting message 13, so later stage messages stop
                // posting it again.
                hasReceivePictureMsg = true;
                if(activity.handler!=null){
                    activity.handler.sendMessage(activity.handler.obtainMessage(13,100));
                }
                break;
            // 100206 carries the whole result at once: an optional layout, the answers, the
            // warning text, then the same closing steps as 100200.
            case 100206:
                if(!hasReceivePictureMsg){
                    if(activity.handler!=null){
                        activity.handler.sendMessage(activity.handler.obtainMessage(13,100));
                    }
                }
                // Unlike 100202, layout here requires a layoutjson key, and applyLayout's result
                // is ignored. The three-argument loadSocketMessage is used throughout this case.
                if(activity.correctContext.getCourse() == null) {
                    if(contentjson.has("layoutjson")) {//如果有layoutjson对象
                        SolutionRestorer.applyLayout(activity.correctContext,contentjson,-1);
                        if(activity.correctContext.getExtraScore(activity.correctContext.getScore())>1){
                            activity.loadSocketMessage("showTypeStemList",false,true);
                        }
                        activity.loadSocketMessage("showTypeVision",false,true);
                    }
                }


                // In silent mode the answers are not applied; the current show type is loaded only
                // if the fragment page is not open yet.
                if(activity.correctContext.isSilentMode()) {//静默模式
                    //判断是否打开页面
                    if(!activity.contentShowFragment.isPageOpened()) {
                        activity.loadSocketMessage(activity.contentShowFragment.getShowType(),false,true);
                    }
                }else {
                    //处理答案json对象
                    if(SolutionRestorer.applySectionJsons(activity.correctContext, contentjson.getJSONObject("suitejson"), -1)) {
                        Log.d("layoutJson","渲染答案suite");
                        activity.loadSocketMessage(activity.contentShowFragment.getShowType(),false,true);
                    }
                }

                // suitejson is required: getJSONObject throws when it is missing, before the
                // session is finished.
                JSONObject allSuiteJson = contentjson.getJSONObject("suitejson");
                activity.warningText = activity.makeAllAppJson(allSuiteJson);

                if(activity.handler!=null){
                    activity.handler.sendEmptyMessage(5);
                }

                // The current show type is loaded again whatever the branch above did, so a
                // successful non-silent pass loads it twice.
                activity.loadSocketMessage(activity.contentShowFragment.getShowType(),false,true);

                activity.loadWholePageMessage();
                Log.d("layoutJson","长链接数据获取完毕时间"+System.currentTimeMillis());
                //关闭长连接
                activity.webSocketApi.finishSession();

                break;

        }
        return socketstatuscode;
    }

    /**
     * Starts the progress bar and timer, builds one paper per cached bitmap, and opens the socket.
     * Returns true only when openWebSocket is reached without an exception; any exception ends the
     * progress bar and returns false.
     */
    public boolean sendCorrectMessage(){
        activity.startProgressBar();
        activity.startTimer();
        boolean success = false;
        try {
            List<Bitmap> bitmaps = BitmapCache.getBitmapList();
            List<JSONObject> jsonlist = BitmapCache.getJsonList();

            JSONObject jsonobj = new JSONObject();
            jsonobj.put("vision", true);
            JSONArray papers = new JSONArray();


            // The context is created if absent so addHistory has a target. An existing context
            // keeps its earlier history, and these images are appended after it.
            if (activity.correctContext == null) {
                activity.correctContext = QuizSessionCache.create(AppInfo.getUserId(activity), activity.sessionid);
            }
            for (int i = 0; i < bitmaps.size(); i++) {
                Bitmap bitmap = bitmaps.get(i);
                // Each bitmap is encoded at quality 75 and newlines are stripped, so the base64
                // string is continuous. The same string goes into both the history and the paper.
                String base64str = ImageCodec.bitmapToBase64WithQuality(bitmap, 75);
                base64str = base64str.replaceAll("\\n","");
                activity.correctContext.addHistory(base64str);
                JSONObject paperObject = new JSONObject();
                paperObject.put("base64img", base64str);
                paperObject.put("imagetype", "jpg");
                // Every paper in one request gets the same filename: sessionid plus .jpg.
                paperObject.put("filename", activity.sessionid + ".jpg");
                //小学切片
                if (Discipline.getPeriod().equals("primary")) {
                    String papertag = activity.primaryBundle;
                    if(TextUtils.isEmpty(papertag)){
                        papertag = "exercisebook_primary_math_grade2_bsd_53_2023_up";
                    }
                    paperObject.put("papertype", papertag);
                    if (jsonlist != null && jsonlist.size() > 0) {
                        JSONObject jsonobject = jsonlist.get(i);
                        paperObject.put("sliceinfojson", jsonobject);
                    }
                } else {
                    if (jsonlist != null && jsonlist.size() > i) {
                        paperObject.put("papertype", "learnPad");
                        JSONObject jsonobject = jsonlist.get(i);
                        paperObject.put("sliceinfojson", jsonobject);
                    } else {
                        paperObject.put("papertype", "A4");
                    }
                }

                papers.put(paperObject);
            }
            jsonobj.put("correctfrom", "learningMachine");
            jsonobj.put("discipline", Discipline.getSubject());
            jsonobj.put("schoolstage", Discipline.getPeriod());
            // With more than one bitmap, the activity switches to its multi-page view before the
            // socket opens.
            if (bitmaps.size() > 1) {
                activity.loadMoreCorrectPageView();
            }
            jsonobj.put("papers", papers);
            activity.openWebSocket(jsonobj, "CorrectExercise", activity.correctContext);
            success = true;
        } catch (Exception e) {
            activity.finishProgressBar();
        }
        return success;
    }

    /**
     * Same flow as the no-argument overload, but the request also carries subcmd examplecorrect,
     * schoolPeriod and index. schoolstage is still taken from Discipline, not from the
     * schoolPeriod argument.
     */
    public boolean sendCorrectMessage(String schoolPeriod, int index) {
        activity.startProgressBar();
        activity.startTimer();
        boolean success = false;
        try {
            List<Bitmap> bitmaps = BitmapCache.getBitmapList();
            List<JSONObject> jsonlist = BitmapCache.getJsonList();

            JSONObject jsonobj = new JSONObject();
            jsonobj.put("vision", true);
            jsonobj.put("subcmd","examplecorrect");
            jsonobj.put("schoolPeriod",schoolPeriod);
            jsonobj.put("index",index);
            JSONArray papers = new JSONArray();


            // Created here for the same reason as above: the history appended below needs a
            // context.
            if (activity.correctContext == null) {
                activity.correctContext = QuizSessionCache.create(AppInfo.getUserId(activity), activity.sessionid);
            }
            for (int i = 0; i < bitmaps.size(); i++) {
                Bitmap bitmap = bitmaps.get(i);
                String base64str = ImageCodec.bitmapToBase64WithQuality(bitmap, 75);
                base64str = base64str.replaceAll("\\n", "");
                activity.correctContext.addHistory(base64str);
                JSONObject paperObject = new JSONObject();
                paperObject.put("base64img", base64str);
                paperObject.put("imagetype", "jpg");
                paperObject.put("filename", activity.sessionid + ".jpg");
                //小学切片
                if (Discipline.getPeriod().equals("primary")) {
                    String papertag = activity.primaryBundle;
                    if(TextUtils.isEmpty(papertag)){
                        papertag = "exercisebook_primary_math_grade2_bsd_53_2023_up";
                    }
                    paperObject.put("papertype", papertag);
                    if (jsonlist != null && jsonlist.size() > 0) {
                        JSONObject jsonobject = jsonlist.get(i);
                        paperObject.put("sliceinfojson", jsonobject);
                    }
                } else {
                    if (jsonlist != null && jsonlist.size() > i) {
                        paperObject.put("papertype", "learnPad");
                        JSONObject jsonobject = jsonlist.get(i);
                        paperObject.put("sliceinfojson", jsonobject);
                    } else {
                        paperObject.put("papertype", "A4");
                    }
                }

                papers.put(paperObject);
            }
            jsonobj.put("correctfrom", "learningMachine");
            jsonobj.put("discipline", Discipline.getSubject());
            jsonobj.put("schoolstage", Discipline.getPeriod());
            if (bitmaps.size() > 1) {
                activity.loadMoreCorrectPageView();
            }
            jsonobj.put("papers", papers);
            // The current context, now holding the appended history, is passed to openWebSocket;
            // success becomes true only after this call returns.
            activity.openWebSocket(jsonobj, "CorrectExercise", activity.correctContext);
            success = true;
        } catch (Exception e) {
            activity.finishProgressBar();
        }
        return success;
    }
}
