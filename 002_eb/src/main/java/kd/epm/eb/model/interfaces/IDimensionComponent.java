/*
 * Builds a new dynamic entity, whose type the implementer names, by reflection from the
 * implementing object. It walks the object's class and each superclass and copies every declared
 * non-synthetic field into a property of the same name. Fields named nameKey, langName and
 * descriptionKey are not copied; they set the localized name and description instead.
 */
package kd.epm.eb.model.interfaces;

import java.io.Serializable;
import java.lang.reflect.Field;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public interface IDimensionComponent  extends Serializable{

	static final Log log = LogFactory.getLog(IDimensionComponent.class);

	/** 把属性赋值到动态实体中，基本是类的属性，自动获取即可，特殊的设置值 */
	default DynamicObject initToDyna() {

		String dynaEntityname = this.getDynaEntityname();
		DynamicObject dyna = BusinessDataServiceHelper.newDynamicObject(dynaEntityname);
		Class<?> clazz = this.getClass();
		Field nameKey = null;
		Field descriptionKey =  null;
		Field langKey =  null;
		try {
			// The walk stops at Object, so superclass fields are copied too; a same-named
			// superclass field is set later and overwrites the subclass value.
			for (; clazz != Object.class; clazz = clazz.getSuperclass()) {
				for (Field fie : clazz.getDeclaredFields()) {
					if (fie.isSynthetic())
						continue;
					ReflectionUtils.makeAccessible(fie);
					String fiename=fie.getName();
					if(fiename.equals("nameKey")) {
						nameKey=fie;
					}else if(fiename.equals("langName")) {
						langKey = fie;
					}else if(fiename.equals("descriptionKey")) {
						descriptionKey = fie;
					}else if (!fiename.equals("children")&& !fiename.equals("serialVersionUID") &&
							!fiename.equals("this$0")) {
						dyna.set(fiename, fie.get(this));
					}
				}
				//如果需要单独设置多语言
				if(this.hasTransName()) {
					//特殊处理 名称字段的值
					if(nameKey!=null) {
						log.info("处理多语言字段1:"+dynaEntityname+"#"+dyna.getString("name")+"#"+nameKey.get(this));
						String nameKeyValue=(String)nameKey.get(this);
						if(StringUtils.isNotBlank(nameKeyValue)) {
							// With a non-blank nameKey, name becomes a locale string from the
							// epm-eb-cube resource under that key, with the copied name as its
							// default text.
							dyna.set("name", ResManager.getLocaleString(dyna.getString("name"), nameKeyValue,"epm-eb-cube"));
						}						
					}
					if(langKey!=null) {
						ILocaleString langs=(ILocaleString)langKey.get(this);
						if(langs!=null) {
							// A non-null langName is applied after nameKey, so it replaces the
							// resource-based name.
							dyna.set("name", langs);
						}						
					}
					if(descriptionKey!=null) {
						dyna.set("description", ResManager.getLocaleString(dyna.getString("description"), (String)descriptionKey.get(this),"epm-eb-cube"));
					}
				}
			}
			return dyna;
		} catch (Exception e) {
			// Any reflection or set failure is logged and rethrown as a business exception that
			// carries only the message.
			log.error(e.getMessage(), e);
			throw new KDBizException(e.getMessage());
		}
	}
	default boolean hasTransName() {
		return true;
	}

	/** 返回动态实体的名字 */
	public abstract String getDynaEntityname();

	default String getDimensionNumber() {
		return "";
	}
}
