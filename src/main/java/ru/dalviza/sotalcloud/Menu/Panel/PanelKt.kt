package ru.dalviza.sotalcloud.Menu.Panel
