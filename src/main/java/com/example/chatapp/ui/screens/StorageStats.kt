package com.example.chatapp.ui.screens
