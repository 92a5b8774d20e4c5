-- The port's language loader. GameActivity writes the line
--   local launcherLanguage = "<code>"
-- above this text, with the language the launcher chose for the game.
PortLanguage = launcherLanguage
