/*
 * Turns actions from a Lua bridge into Android ACTION_SEND intents aimed at one named activity of
 * another installed app. The "share" path targets com.sina.weibo.EditActivity in the package held
 * by pk_weibo, but only after judgeWeibo3 approves. The "shareToApp" path looks up the target
 * activity for any package in a sharecfg.xml file under appAbsPath. It copies JPEG or PNG images
 * into that directory and loosens file permissions with chmod before attaching a file URI.
 * checkWeiboExist rewrites the shared static pk_weibo, so calling it before share decides which
 * package share opens.
 */
package com.calnolor.video.weibo;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Xml;

import com.calnolor.video.Util;
import com.calnolor.video.VenusActivity;
import com.calnolor.video.VenusApplication;
import com.calnolor.video.luatojava.base.LuaContent;
import com.calnolor.video.luatojava.base.LuaResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

public class WeiBo extends LuaContent {
	
	/**
	 * Set both by getInstance and by the public constructor, so the most recently constructed
	 * object is the one getInstance returns.
	 */
	private static WeiBo instance = null;
	/**
	 * Starts as com.sina.weibo and is changed only by checkWeiboExist; share reads it as the
	 * component's package.
	 */
	private static String pk_weibo = "com.sina.weibo";
	
	private static final String ACTION_SHARE = "share";
	private static final String ACTION_CHECK_WEIBO = "checkWeiboExist";
	private static final String ACTION_SHARE_TO_APP = "shareToApp";
	
	public static WeiBo getInstance(){
		if(null == instance){
			instance = new WeiBo();
		}
		return instance;
	}
	
	@Override
	public boolean isSynch(String action) {
		return false;
	}
	
	public WeiBo() {
		instance = this;
	}

	@Override
	public LuaResult execute(String action, JSONArray args, String callbackId) {
		LuaResult.Status status = LuaResult.Status.OK;
		String result = "";
		LuaResult r;
		
		Util.Trace("action = " + action + ", args = " + args.toString());
		
		try {
			if(action.equals(ACTION_SHARE)){
				this.share(args.getString(0), args.getString(1), args.getInt(2));
			}else if(action.equals(ACTION_CHECK_WEIBO)){
				// Appending a boolean to the empty string yields "true" or "false".
				result += checkWeiboExist();
			}else if(action.equals(ACTION_SHARE_TO_APP)){
				this.shareToApp(args.getString(0), args.getString(1), args.getInt(2), args.getString(3));
			}else{
				return new LuaResult(LuaResult.Status.INVALID_ACTION);
			}
			
			r = new LuaResult(status, result);
		} catch (JSONException e) {
			r = new LuaResult(LuaResult.Status.JSON_EXCEPTION);
		}
		
		return r;
	}

	/**
	 * Does nothing unless judgeWeibo3 returns true. A source_type of 0 sends text only; any other
	 * value also attaches img_path as a file URI.
	 */
	private void share(String text, String img_path, int source_type){
		
		Util.Trace("text = " + text + ", path = " + img_path + ", type = " + source_type);
		
		boolean result = judgeWeibo3();
		if(result){
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			
			ComponentName comp = new ComponentName(pk_weibo, "com.sina.weibo.EditActivity");    //comp是需要分享过去的APP的包名和类名。
			
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "\u95ab\u590b\u5ae8\u9352\u55d5\u97e9\u93c2\u7470\u7d21");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text) ;

			shareIntent.setComponent(comp);
			
			// Recursively sets 755 on the cache2 directory under appAbsPath before attaching the
			// image; runCommand's result is ignored.
			if (source_type != 0){
				String cacheDir = VenusApplication.appAbsPath;
				cacheDir += "cache2";
				runCommand("chmod -R 755  " + cacheDir);
				Uri u = Uri.fromFile(new File(img_path));
				shareIntent.putExtra(Intent.EXTRA_STREAM, u);
			}
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// This launch is not inside a try block, so a failure to start the activity leaves
			// execute as an exception rather than as a LuaResult.
			VenusActivity.appActivity.startActivity(shareIntent);
		}
	}
	/**
	 * Runtime.exec(String) splits the command on whitespace and starts no shell. The method
	 * returns true whenever the process ran and was waited for, whatever its exit code. The
	 * finally block destroys the process on both paths.
	 */
	private boolean runCommand(String command){
        Process p = null;
        try{
                p = Runtime.getRuntime().exec(command);
                p.waitFor();
                Util.Trace("$$$The Command is : "+command);
                return true;
        } 
        catch(Exception e){
                Util.Trace("Unexpected error - " + e.getMessage());
        }
        finally{
                if(p != null){
                        p.destroy();
                }
        }
        return false;
    }  
	
	/**
	 * Returns quietly when sharecfg.xml lists no activity for pkg_name. Only JPEG or PNG files are
	 * copied, to a fixed name that each share overwrites; for example "/sdcard/a.JPEG" becomes
	 * appAbsPath + "share.jpg". If the copy fails or the extension is different, the original path
	 * is used.
	 */
	private void shareToApp(String text, String img_path, int source_type, String pkg_name){
		String _imgpath = img_path;
			String activityName = getActivityNameFromXML( pkg_name ); // get share activity name
			Util.Trace("package = " + pkg_name);
			

			if(activityName != null && !activityName.equals("")){
				
				// Mode 711 lets other apps pass through appAbsPath to a file whose name they know,
				// without listing the directory.
				runCommand("chmod 711  " + VenusApplication.appAbsPath);
				
				String smallPicName = "";
				if(img_path.endsWith(".jpg")||img_path.endsWith(".JPG")||img_path.endsWith(".jpeg")||img_path.endsWith(".JPEG")){
					smallPicName = "share.jpg";
					if(copyFile(img_path, VenusApplication.appAbsPath + smallPicName)){
						_imgpath = VenusApplication.appAbsPath + smallPicName;
					}
				}else if(img_path.endsWith(".png")||img_path.endsWith(".PNG")){
					smallPicName = "share.png";
					if(copyFile(img_path, VenusApplication.appAbsPath + smallPicName)){
						_imgpath = VenusApplication.appAbsPath + smallPicName;
					}
				}
				
				
				Util.Trace("~~~~~~text = " + text + ", path = " + _imgpath + ", type = " + source_type + ", package = " + pkg_name);
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				// Subject and text are always added; the MIME type alone marks a text share
				// (source_type 0) or an image share.
				if (source_type == 0){//text
					shareIntent.setType("text/*");
				}else{//image
					shareIntent.setType("image/*");
				}
				
				ComponentName comp = new ComponentName(pkg_name, activityName);    //comp是需要分享过去的APP的包名和类名
				
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, "\u95ab\u590b\u5ae8\u9352\u55d5\u97e9\u93c2\u7470\u7d21");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text) ;
				shareIntent.setComponent(comp);
				
				if (source_type != 0){
					String cacheDir = VenusApplication.appAbsPath;
					cacheDir += "cache2";
					runCommand("chmod -R 755  " + cacheDir);
					// Makes the copied file itself readable by other apps.
					runCommand("chmod -R 755  " + _imgpath);
					
					Uri u = Uri.fromFile(new File(_imgpath));
					shareIntent.putExtra(Intent.EXTRA_STREAM, u);
				}
				
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				// Launch errors are only logged, so execute still reports OK.
				try{
					VenusActivity.appActivity.startActivity(shareIntent);
				}catch(Exception e){
					Util.Trace("exception: " + e);
				}
			
			}
	}
	/**
	 * Copies in 1444-byte chunks and overwrites newPath. It returns false if oldPath does not
	 * exist or any I/O step throws. The explicit closes cover success, and closeQuietly in finally
	 * covers the error paths.
	 */
	public boolean copyFile(String oldPath, String newPath) { 
		InputStream inStream = null;
		FileOutputStream fs = null;
        try { 
        	File of = new File(oldPath);
        	if(of.exists()){
	            int byteread = 0; 
	            inStream = new FileInputStream(oldPath); //读入原文件 
	            fs = new FileOutputStream(newPath); 
	            byte[] buffer = new byte[1444]; 
	            while ( (byteread = inStream.read(buffer)) != -1) { 
	                fs.write(buffer, 0, byteread); 
	            } 
	            inStream.close(); 
	            fs.close();
	            return true;
        	}
        }  catch (Exception e) { 
            Util.Trace("copyFile error!"); 
            e.printStackTrace(); 
        } finally {
            Util.closeQuietly(inStream);
            Util.closeQuietly(fs);
        }
        return false;
	}
	/**
	 * Walks sharecfg.xml under appAbsPath/module/ and reads each item tag's attributes by
	 * position: the first is the package and the second is the activity. It returns the activity
	 * of the first item whose package equals pkg_name. If there is no match, the file is missing
	 * or parsing fails, it returns the empty _result.
	 */
	private String getActivityNameFromXML(String pkg_name) {
		Util.Trace("getActivityNameFromXML");
		String _result = "";
		String actName = "";
		FileInputStream inputStream = null;
		try {
            //获取文件
			String sxmlpath = VenusApplication.appAbsPath + "module/" + "sharecfg.xml";
			
			inputStream = new FileInputStream(sxmlpath);
            XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
            parser.setInput(inputStream, "UTF-8"); //设置输入流 并指明编码方式

            int eventType = parser.getEventType();
            
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("item")) {
                        	String pkgName = parser.getAttributeValue(0);
                        	actName = parser.getAttributeValue(1);
                        	Util.Trace("Share package=" + pkgName + ", class = " + actName );                        	
                        	
                        	if(pkgName.equals(pkg_name))
                        	{
                        		return actName;
                        	}
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
        	Util.Trace( "Share exception: " + e.getMessage());
            e.printStackTrace();
        } finally {
            Util.closeQuietly(inputStream);
        }
		
		Util.Trace("result = "+ _result);
		return _result;
	}
	/**
	 * Prefers com.sina.weibo over com.sina.weibog3 and stores the first one found in pk_weibo. If
	 * neither is installed, it returns false and pk_weibo keeps its earlier value.
	 */
	private boolean checkWeiboExist(){
		
		boolean result = false;
		if(checkWeibo("com.sina.weibo")){
			pk_weibo = "com.sina.weibo";
			result = true;
		}else if(checkWeibo("com.sina.weibog3")){
			pk_weibo = "com.sina.weibog3";
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Uses NameNotFoundException as the sign that the package is not installed; the returned
	 * ApplicationInfo is ignored.
	 */
	private boolean checkWeibo(String name){
		boolean flag = false;

		try{
			PackageManager pm = VenusActivity.appActivity.getPackageManager();
			pm.getApplicationInfo(name, PackageManager.GET_ACTIVITIES);
			flag = true;
		}catch(PackageManager.NameNotFoundException e){
			flag = false;
		}
		
		return flag;
	}
	
	
	/**
	 * When com.sina.weibog3 is absent, this returns true without checking any other package. When
	 * it is present, the result is true only if its declared activities include one of the two
	 * EditActivity names. Any exception, such as a null activities array, leaves the result false.
	 */
	public boolean judgeWeibo3(){
		boolean result = false;
		boolean weibo3_flag = checkWeibo("com.sina.weibog3");
		Util.Trace("the value is===" + weibo3_flag);
		if(weibo3_flag){
			PackageManager packageManager = VenusActivity.appActivity.getPackageManager();
			PackageInfo packageInfo = null;
			try {
				packageInfo = packageManager.getPackageInfo("com.sina.weibog3", PackageManager.GET_ACTIVITIES);
				ActivityInfo[] actions = packageInfo.activities;
				for(int i = 0 ; i < actions.length ; i++ ){
					Util.Trace("activity Name:"+packageInfo.activities[i].name);
					if(packageInfo.activities[i].name.equals("com.sina.weibo.EditActivity") || packageInfo.activities[i].name.equals("com.sina.weibo3.EditActivity")){
						result = true;
						return result;
					}	
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}else{
			result = true;
			
		}
		
		return result;
	}
}
