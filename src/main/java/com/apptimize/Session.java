package com.apptimize;

import java.lang.reflect.Method;

public interface Session extends SessionListener {

  void pause();

  void resume();

  void onEvent(SessionListener inputData, Integer hashcode);

  void flush();

  <S, T, V> void bindMethod(Binding<S, T, V> binding, Method method);

  void start();

  void stop();

  void retry();

}
