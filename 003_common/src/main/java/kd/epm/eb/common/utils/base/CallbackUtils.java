/*
 * Prepares a form to open with a callback description, and later dispatches a button key to a
 * handler class named in that description. setParam writes the open and style settings, the close
 * callback and the CallbackPojo into the form's show parameters. deal reads a CallbackPojo from
 * the list plugin's page cache under its class name, looks up the handler class for the key,
 * instantiates it reflectively and calls its deal method.
 */
package kd.epm.eb.common.utils.base;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.CallbackPojo;
import kd.epm.eb.common.pojo.OpenPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.base.interfaces.CallbackInterface;
import kd.epm.eb.common.utils.base.interfaces.impl.DefaultCallbackImpl;

import org.apache.commons.collections4.MapUtils;

public class CallbackUtils {

    private static final Log log = LogFactory.getLog(CallbackUtils.class);

    public static final String btnok = "btnok";

    public static final String btncancel = "btncancel";

    public static CallbackPojo getDefaultCallbackPojo(){
        CallbackPojo callbackPojo = new CallbackPojo();
        Map<String, String> keyAndClassNameMap = Maps.newHashMapWithExpectedSize(1);
        // The default maps only btnok to DefaultCallbackImpl, so deal ignores btncancel and every
        // other key.
        keyAndClassNameMap.put(btnok, DefaultCallbackImpl.class.getName());
        callbackPojo.setKeyAndClassNameMap(keyAndClassNameMap);
        return callbackPojo;
    }

    public static void setDefaultParam(FormShowParameter formShowParameter,CloseCallBack closeCallBack){
        setParam(formShowParameter,getDefaultCallbackPojo(),closeCallBack);
    }

    public static void setParam(FormShowParameter formShowParameter, CallbackPojo callbackPojo, CloseCallBack closeCallBack) {
        if (formShowParameter == null) { return; }
        // When no pojo is given, a fresh one is built with a 960px by 580px window style and no
        // key map set.
        if (callbackPojo == null){
            callbackPojo = new CallbackPojo();
            OpenPojo openPojo = new OpenPojo();
            StylePojo stylePojo = new StylePojo();
            stylePojo.setWidthString("960px");
            stylePojo.setHeightString("580px");
            openPojo.setStylePojo(stylePojo);
            callbackPojo.setOpenPojo(openPojo);
        }
        OpenUtils.setParam(formShowParameter, callbackPojo.getOpenPojo());
        formShowParameter.setCloseCallBack(closeCallBack);
        KdUtils.setCustomParam(formShowParameter, callbackPojo);
    }

    public static void deal(String keyString,AbstractListPlugin abstractListPlugin){
        try {
            CallbackPojo callbackPojo = CacheUtils.get(abstractListPlugin.getPageCache(), CallbackPojo.class);
            if (callbackPojo == null){
                return;
            }
            Map<String, String> keyAndClassNameMap = callbackPojo.getKeyAndClassNameMap();
            // No cached pojo, an empty map or a key absent from the map each end quietly without
            // calling any handler.
            if (MapUtils.isEmpty(keyAndClassNameMap) || !keyAndClassNameMap.containsKey(keyString)){
                return;
            }
            String classNameString = keyAndClassNameMap.get(keyString);
            Class<?> clazz = Class.forName(classNameString);
            // The named class needs an accessible no-argument constructor and must implement
            // CallbackInterface; any failure here is caught below.
            CallbackInterface callbackInterface = (CallbackInterface) clazz.newInstance();
            callbackInterface.deal(abstractListPlugin,callbackPojo);
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }

}
