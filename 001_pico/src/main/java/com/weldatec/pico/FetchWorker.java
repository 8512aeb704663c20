package com.weldatec.pico;

class FetchWorker extends Thread {
}
