package com.weldatec.pico;

class SavedPage {
}
