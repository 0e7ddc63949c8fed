package com.apptimize;

final class IdTask extends BaseTask {
  final String id;

  IdTask(String id) {
    this.id = id;
  }

  @Override
  public void run() {
    ThreadDispatcher.submit(new LogEventTask(this));
  }
}
