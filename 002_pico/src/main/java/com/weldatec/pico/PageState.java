package com.weldatec.pico;

class PageState {
}
