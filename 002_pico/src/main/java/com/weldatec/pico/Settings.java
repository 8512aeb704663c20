package com.weldatec.pico;

class Settings {
}
