/*
 * Declares what a session offers as a tree node: start, stop, pause, resume, retry, event intake,
 * flushing and method binding.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface Session extends TreeNode {

  void pause();

  void resume();

  void onEvent(TreeNode inputData, Integer hashcode);

  void flush();

  <S, T, V> void bindMethod(Property<S, T, V> binding, Method method);

  void start();

  void stop();

  void retry();

}
