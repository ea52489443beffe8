/*
 * Converts between spreadsheet JSON and Excel file bytes through the Workbook class, with variants
 * that take GZIP-compressed, Base64-encoded text. Class initialization reads license strings from
 * a classpath JSON resource and then registers the development license. SetLicenseKey picks the v7
 * or v2 value by checking at runtime whether Workbook has getValueJsonSerializer. JSON-to-Excel
 * first strips row filters, then expands compact JSON that refers to a shared styles table into
 * the full form, and finally loads it into a Workbook and saves it to bytes. Excel-to-JSON opens
 * the bytes into a Workbook and returns its toJson output.
 */
package kd.epm.eb.ebSpread.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.grapecity.documents.excel.Workbook;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.epm.eb.common.utils.EncryptUtils;
import kd.epm.eb.spread.utils.SpreadDisposeUtils;

import org.apache.commons.io.IOUtils;

public class SpreadUtils {

	
  /**
   * Base64解码时的字符编码
   */
  public static final String ISO_8859_1 = "ISO-8859-1";
  
  //V2版本许可
  private static String dev_license_v2;
  private static String deploy_license_v2;
  
  //V7版本许可
  private static String dev_license_v7;
  private static String deploy_license_v7;
  
  static {
	  // initLicense must run first, because SetLicenseKey reads the static license fields, which
	  // stay null until it fills them or when the resource is absent.
	  initLicense();
	  SetLicenseKey(true);
  }
  
  private static void  initLicense() {
	  // Try-with-resources closes the stream, and a read failure is rethrown as a KDException with
	  // systemError.
	  try (InputStream inputStream = SpreadUtils.class.getClassLoader().getResourceAsStream("spread/common/lice/license.json")) {
		  if(inputStream != null ) {
			  String str = IOUtils.toString(inputStream);
			  JSONObject jsonObject = JSONObject.parseObject(str);
			  String dev_licensestr_v2 = jsonObject.get("dev_license_v2").toString();
			  String deploy_licensestr_v2 = jsonObject.get("deploy_license_v2").toString();
			  // The v2 values are stored AES-encrypted and are decrypted here, while the v7 values
			  // are used as read with a fixed prefix prepended.
			  dev_license_v2 = EncryptUtils.aesDecrypt(dev_licensestr_v2);
			  deploy_license_v2 = EncryptUtils.aesDecrypt(deploy_licensestr_v2);
			  dev_license_v7 = "jindie" + jsonObject.get("dev_license_v7").toString();
			  deploy_license_v7 = "jindie" + jsonObject.get("deploy_license_v7").toString();
		  }
	  } catch (IOException e) {
		 throw new KDException(e, BosErrorCode.systemError, new Object[0]);
	  }
  }
  
  /*
  * 设置许可证，dev_license是开发许可证，deploy_license是部署许可证
  */
  public static void SetLicenseKey(boolean isDev) {
	  if(isDev) {
		  // The version is detected by reflection, so the same code runs against either library
		  // generation.
		  if(hasVer7Method()) {
			  Workbook.SetLicenseKey(dev_license_v7);
		  }else {
			  Workbook.SetLicenseKey(dev_license_v2);
		  }
	  }else {
		  if(hasVer7Method()) {
			  Workbook.SetLicenseKey(deploy_license_v7);
		  }else {
			  Workbook.SetLicenseKey(deploy_license_v2);
		  }
	  }
  }
  
  public static boolean hasVer7Method() {
	  try{
		  // getMethod sees only public methods, so an older Workbook without this method falls
		  // through to false.
		  Method method = Workbook.class.getMethod("getValueJsonSerializer");
		  if(method!=null) {
			  return true;
		  }
	  }catch (NoSuchMethodException | SecurityException e) {
		  // 旧版本没有该方法
	  }
	  return false;
  }
  
  /**
   * 压缩Json转成Excel
   * 
   * <p>也可以使用{@link SpreadUtils#transJson2Excel(String)}</p>
   */
  public static byte[] transZippedJson2Excel(String zippedJson) {

    try {
      // Base64 text is ASCII, so ISO-8859-1 maps each character to exactly one byte.
      byte[] bs = zippedJson.getBytes(ISO_8859_1);
      // Decompressed bytes are decoded as UTF-8.
      String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(bs)), "UTF-8");
      return transJson2Excel(ssjson);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }

  }
  
  /**
   * Json转成Excel
   */
  public static byte[] transJson2Excel(String ssjson) {
	  
    // LinkedHashMap and OrderedField keep the key order, so JSON rebuilt from the map matches the
    // source order.
    Map<String, Object> sps = JSON.parseObject(ssjson, LinkedHashMap.class, Feature.OrderedField);
    // 如果有筛选，需要格式化ssjson
    if (SpreadDisposeUtils.removeRowFilter(sps)) {
      //有过滤去掉后的json
      JSONObject result = new JSONObject(true);
      // An ordered JSONObject is used, and ssjson is rebuilt from the map so that later steps see
      // the filter-free content.
      result.putAll(sps);
      ssjson = result.toJSONString();
    }

    // A top-level "styles" key marks the compact form, in which cells refer to styles by key.
    if (sps.containsKey("styles")) {  // ssjson为不完全json，压缩后的json
      ssjson = trans2CompletelyJson(sps, ssjson);
    }

    Workbook workbook = new Workbook();
    workbook.fromJson(ssjson);

    ByteArrayOutputStream os = new ByteArrayOutputStream();
    workbook.save(os);

    return os.toByteArray();
  }

 /**
  * 将不完整json转成完整的json
  * 
  * <pre>
  * {"sheets":[{"data":{"dataTable":{"0":{"0":{"v":"b","s":0},"1":{"v":"rtt","s":1}}}}}],
  *   "styles":{"0":{"backColor":"#cccccc","foreColor":"#E1E2E3"},"1":{"backColor":"#8B8F92","fontSize":"12px","foreColor":"#FFFFFF"}}
  * }
  * 按style替换，放入spread的设置中，生成如下json格式
  * {...spread的设置..., "sheets":[{"data":{"dataTable":{"0":{"0":{"value":"b","style":{"backColor":"#cccccc","foreColor":"#E1E2E3"}},"1":{"value":"rtt","style":{"backColor":"#8B8F92","fontSize":"12px","foreColor":"#FFFFFF"}}}}}}]}
  * 
  * </pre>
  */
  private static String trans2CompletelyJson(Map<String, Object> sps, String ssjson) {

    JSONObject stylesObj = (JSONObject) sps.get("styles");
    JSONObject spreadObj = (JSONObject) sps.get("spread");

    // As an example, {"v":"b","s":0} gives group 1 as "b" and group 2 as 0, while {"s":1} leaves
    // group 1 null because the "v" part is optional.
    Pattern p = Pattern.compile("\\{(?:\"v\":(.*?),)??\"s\":(.*?)\\}");  // 必须有\"s\":

    StringBuffer sf = new StringBuffer();

    // Skips the first 10 characters, the length of {"sheets": in the compact form, and cuts at the
    // first ,"styles", so only the sheets part is rewritten; the rewritten sheets are then put
    // into the spread settings, the outer object of the full form.
    Matcher m = p.matcher(ssjson.substring(10, ssjson.indexOf(",\"styles"))); // 10是为了去掉开头{\"sheets\":
    while (m.find()) {
      String styleString = "";
      String valueVal = m.group(1);
      String styleVal = m.group(2);
      if (styleVal != null) {
        // Quoted because appendReplacement treats a backslash as an escape and "$" as a group
        // reference.
        styleString = Matcher.quoteReplacement(stylesObj.getString(styleVal));
      }
      // A missing or blank value writes only the style, so an empty "v" is dropped.
      if (valueVal != null && !valueVal.trim().equals("")) {
        // $1 reinserts the captured value text unchanged, quotes included.
        m.appendReplacement(sf, "{\"value\":$1,\"style\":" + styleString + "}");
      } else {
        m.appendReplacement(sf, "{\"style\":" + styleString + "}");
      }
    }
    // This copies the text after the last match, so the closing brackets of the sheets array
    // survive.
    m.appendTail(sf);

    // The spread settings become the outer object, and the rewritten sheets are set as its
    // "sheets" entry.
    JSONObject completeObj = spreadObj == null ? new JSONObject(true) : spreadObj;
    completeObj.put("sheets", JSON.parse(sf.toString(), Feature.OrderedField));
    return completeObj.toJSONString();
  }

  /**
   * 压缩Base64StringExcel转成Json
   */
  public static String transZippedBase64StringExcel2Json(String zippedBase64String) {
    byte[] bs = new byte[0];
    try {
      bs = zippedBase64String.getBytes(ISO_8859_1);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    // The text is Base64-decoded and gunzipped, and the result is read as an Excel file.
    byte[] uncompressedData = GZIPUtils.uncompress(Base64.getDecoder().decode(bs));
    return transExcel2Json(uncompressedData);
  }

  /**
   * Excel 转成Json
   */
  public static String transExcel2Json(byte[] data) {

    ByteArrayInputStream is = new ByteArrayInputStream(data);

    Workbook workbook = new Workbook();
    // The Workbook reads the whole stream here, so closing it afterwards loses nothing.
    workbook.open(is);
    try {
      is.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    return workbook.toJson();
  }
}
