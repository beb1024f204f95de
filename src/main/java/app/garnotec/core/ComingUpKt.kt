package app.garnotec.core
