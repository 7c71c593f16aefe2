package layout.aftereffects.ai
