package com.solderel.tv.screens.livetv
