package org.calmemex.akow.tools
