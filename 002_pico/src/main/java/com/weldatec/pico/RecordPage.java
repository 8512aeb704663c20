package com.weldatec.pico;

import javax.microedition.lcdui.Form;

class RecordPage extends Form {
}
