package app.zenberex.shell.security
