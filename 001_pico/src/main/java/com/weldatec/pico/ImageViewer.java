package com.weldatec.pico;

import javax.microedition.lcdui.Form;

class ImageViewer extends Form {
}
