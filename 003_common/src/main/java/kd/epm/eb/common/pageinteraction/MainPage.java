package kd.epm.eb.common.pageinteraction;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * A page that other pages talk to as the main page: it keeps the page id of each page it opens
 * (by the opened form's id) and hands commands on to those pages.
 */
public interface MainPage {

	/** The page cache key of the command a page was sent last. */
	String COMMAND_CACHE_KEY = "mainpage_command";

	/** Keeps the page id of the page opened for the form formId. */
	default void cachePageId(IPageCache pageCache, String formId, String pageId) {
		// One page id per form id. Opening the same form again replaces the earlier id.
		pageCache.put(getPageIdCacheKey(formId), pageId);
	}

	default String getPageIdCacheKey(String formId) {
		return "mainpage_pageid_" + formId;
	}

	/**
	 * Hands the command to the open page of its target form: the command is put in that page's
	 * cache and the page is refreshed. Nothing is sent when that page is not open.
	 */
	default void sendMsg(IFormView view, CommandParam cmd) {
		// The lookup uses this page's own cache, so only pages it opened are reached.
		String pageId = view.getPageCache().get(getPageIdCacheKey(cmd.getTargetFormId()));
		if (pageId == null)
			return;
		IFormView targetView = view.getView(pageId);
		if (targetView == null)
			return;
		// The command travels as JSON, so its params must be serializable by fastjson.
		targetView.getPageCache().put(COMMAND_CACHE_KEY, JSON.toJSONString(cmd));
		// The command is stored before the refresh, so the target finds it when it refreshes.
		view.sendFormAction(targetView);
	}
}
