package com.ss.android.sdk.article.base.app.action;

public interface IBaseActionHandler {
}
