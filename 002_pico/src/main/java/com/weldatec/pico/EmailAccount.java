package com.weldatec.pico;

class EmailAccount extends ParsedAddress {
}
