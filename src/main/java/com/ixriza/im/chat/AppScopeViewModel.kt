package com.ixriza.im.chat

/** A view model that lives as long as the application. */
interface AppScopeViewModel
