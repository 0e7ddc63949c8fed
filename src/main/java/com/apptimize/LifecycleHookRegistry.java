/*
 * Installs method hooks, found by reflection, on fragment lifecycle methods and fans each hooked
 * call out to registered listeners. The constructor tries up to two hooks classes through the
 * given class loader and hooks one Activity-taking method and three no-argument methods on each
 * that loads. registerFragmentHooks adds a view-creation hook on one fragment's class. The
 * package-level static methods give other classes access to the private registration and
 * dispatchers. Missing classes or methods are logged, with a single warning per registry.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LifecycleHookRegistry {
  private static final String[] STRINGS = {
    decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode("")
  };
  /**
   * Log tag used by every message this class writes.
   */
  static final String TAG = LifecycleHookRegistry.class.getSimpleName();
  static boolean earlyExit;

  /** Told of the lifecycle calls of the app's fragments (the hooked fragment classes). */
  public interface LifecycleListener {
    void onActivityEvent(Object fragment, Activity activity);

    void onPaused(Object fragment);

    void onResumed(Object fragment);

    void onCreated(Object fragment);

    void onViewEvent(Object fragment, View view);
  }

  /**
   * A copy-on-write list lets dispatch iterate a snapshot without locking, so a listener added
   * during a dispatch is not called in that pass.
   */
  private List<LifecycleListener> listeners = new CopyOnWriteArrayList();
  /**
   * Set after the first warning so reportMissingHooks warns at most once per registry.
   */
  private boolean failureLogged = false;

  public void addListener(LifecycleListener listener) {
    this.listeners.add(listener);
  }

  /**
   * Each method is looked up just before it is hooked, so a missing method stops the sequence
   * there while hooks already installed stay in place. The order is the activity hook (before),
   * then the resume, pause and create hooks (after).
   */
  private void registerHooks(Class<?> hooksClass) {
    try {
      MethodHooks.hookBefore(ReflectionUtil.findMethod(hooksClass, STRINGS[8], Activity.class), new ActivityHook(this));
      MethodHooks.hookAfter(ReflectionUtil.findMethod(hooksClass, STRINGS[6], new Class[0]), new ResumeHook(this));
      MethodHooks.hookAfter(ReflectionUtil.findMethod(hooksClass, STRINGS[5], new Class[0]), new PauseHook(this));
      MethodHooks.hookAfter(ReflectionUtil.findMethod(hooksClass, STRINGS[7], new Class[0]), new CreateHook(this));
    } catch (NoSuchMethodException e) {
      reportMissingHooks();
      Logger.errorThrowable(TAG, STRINGS[9], e);
    }
  }

  /**
   * Looks up the three-argument method on the fragment's runtime class rather than a fixed class,
   * so the hook targets whatever concrete type is passed in.
   */
  private void registerFragmentHooks(Object fragment) {
    try {
      MethodHooks.hookAfter(ReflectionUtil.findMethod(fragment.getClass(), STRINGS[11], LayoutInflater.class, ViewGroup.class, Bundle.class), new FragmentViewHook(this));
    } catch (NoSuchMethodException e) {
      reportMissingHooks();
      Logger.errorThrowable(TAG, STRINGS[10], e);
    }
  }

  private void reportMissingHooks() {
    if (!this.failureLogged) {
      Logger.warningGated(TAG, STRINGS[12]);
      this.failureLogged = true;
    }
  }

  public LifecycleHookRegistry(ClassLoader cl) {
    boolean earlyExit = LifecycleHookRegistry.earlyExit;
    this.failureLogged = false;
    // Without method-hook support, the registry keeps its listener list but installs nothing.
    if (!MethodHooks.isAvailable()) {
      Logger.info(TAG, String.format(STRINGS[4], new Object[0]));
      return;
    }
    boolean hooksRegistered = false;
    // A missing hooks class is only reported while none has loaded yet and it is not the optional one.
    for (String hooksClassName : new String[]{STRINGS[3], STRINGS[0]}) {
      try {
        registerHooks(cl.loadClass(hooksClassName));
        // Set even when registerHooks logged a missing method, because that failure is caught
        // inside registerHooks and does not reach this loop.
        hooksRegistered = true;
      } catch (ClassNotFoundException e) {
        if (!hooksRegistered && !hooksClassName.equals(STRINGS[2])) {
          reportMissingHooks();
          Logger.debugThrowable(TAG, STRINGS[1] + hooksClassName, e);
        }
      }
      // With earlyExit set, only the first class name is tried.
      if (earlyExit) {
        return;
      }
    }
  }

  private void dispatchActivityEvent(Object fragment, Activity activity) {
    boolean earlyExit = LifecycleHookRegistry.earlyExit;
    // Listeners run in registration order; an exception from one propagates and skips the rest.
    for (LifecycleListener listener : this.listeners) {
      listener.onActivityEvent(fragment, activity);
      if (earlyExit) {
        return;
      }
    }
  }

  final void dispatchPaused(Object fragment) {
    boolean earlyExit = LifecycleHookRegistry.earlyExit;
    for (LifecycleListener listener : this.listeners) {
      listener.onPaused(fragment);
      if (earlyExit) {
        return;
      }
    }
  }

  final void dispatchResumed(Object fragment) {
    boolean earlyExit = LifecycleHookRegistry.earlyExit;
    for (LifecycleListener listener : this.listeners) {
      listener.onResumed(fragment);
      if (earlyExit) {
        return;
      }
    }
  }

  final void dispatchCreated(Object fragment) {
    boolean earlyExit = LifecycleHookRegistry.earlyExit;
    for (LifecycleListener listener : this.listeners) {
      listener.onCreated(fragment);
      if (earlyExit) {
        return;
      }
    }
  }

  private void dispatchViewEvent(Object fragment, View view) {
    boolean earlyExit = LifecycleHookRegistry.earlyExit;
    for (LifecycleListener listener : this.listeners) {
      listener.onViewEvent(fragment, view);
      if (earlyExit) {
        return;
      }
    }
  }

  /**
   * These static bridges let other classes in the package reach the private registration and
   * dispatch methods.
   */
  static void registerFragmentHooks(LifecycleHookRegistry registry, Object source) {
    registry.registerFragmentHooks(source);
  }

  static void dispatchActivityEvent(LifecycleHookRegistry registry, Object base, Activity activity) {
    registry.dispatchActivityEvent(base, activity);
  }

  static void dispatchViewEvent(LifecycleHookRegistry registry, Object base, View view) {
    registry.dispatchViewEvent(base, view);
  }

  // Undoes the XOR masking of the string constants.
  private static String decode(String masked) {
    char[] chars = masked.toCharArray();
    // The key period is five: index 6 gives 6 % 5 = 1, which selects 80; applying the transform
    // twice returns the input.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 41;
          break;
        case 1:
          key = 80;
          break;
        case 2:
          key = 77;
          break;
        case 3:
          key = 113;
          break;
        default:
          key = 101;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
