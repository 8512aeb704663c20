package com.weldatec.pico;

class Shortcut {
}
