package com.prinora.busalarm;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * 위젯 목록용 RemoteViewsFactory 서비스.
 * collection 위젯이 RemoteViewsFactory를 받기 위해 필요.
 */
public class WidgetListService extends RemoteViewsService {
  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    // The application context keeps the factory from referencing this service instance.
    return new WidgetListFactory(getApplicationContext());
  }
}
