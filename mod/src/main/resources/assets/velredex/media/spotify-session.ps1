# Velredex Spotify helper (Windows 10/11, Windows PowerShell 5.1), started by SpotifyMedia.
# Reads Spotify's session from the Windows media controls (GlobalSystemMediaTransportControls) and writes one JSON
# object a line on stdout, about once a second: available, source, title, artist, album, playing, position and
# duration (ms), toggle/previous/next (what Spotify allows now), message, artwork (base64 PNG, at most 128x128).
# Reads {"command":"toggle|previous|next","source":"..."} lines on stdin; a command Spotify refuses is answered with
# {"message":"Spotify could not apply ..."}. Ends when stdin closes.
$ErrorActionPreference = 'Stop'
$utf8 = New-Object System.Text.UTF8Encoding $false
$stdout = [Console]::OpenStandardOutput()

function Send($state) {
    $bytes = $utf8.GetBytes(($state | ConvertTo-Json -Compress) + "`n")
    $stdout.Write($bytes, 0, $bytes.Length)
    $stdout.Flush()
}

function Empty([string]$message) {
    [ordered]@{ available = $false; source = ''; title = ''; artist = ''; album = ''; playing = $false; position = 0; duration = 0
        toggle = $false; previous = $false; next = $false; message = $message; artwork = '' }
}

# Waits for a Windows Runtime operation that yields a value of the type given.
function Await($operation, [Type]$type) {
    $task = $asTask.MakeGenericMethod($type).Invoke($null, @($operation))
    if (-not $task.Wait(5000)) { throw 'Windows media controls did not answer' }
    $task.Result
}

try {
    Add-Type -AssemblyName System.Runtime.WindowsRuntime
    Add-Type -AssemblyName System.Drawing
    $null = [Windows.Storage.Streams.IRandomAccessStreamWithContentType, Windows.Storage.Streams, ContentType=WindowsRuntime]
    $asTask = [System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object {
        $_.Name -eq 'AsTask' -and $_.IsGenericMethod -and $_.GetParameters().Count -eq 1 -and $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1'
    } | Select-Object -First 1
    $sessionManager = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager, Windows.Media.Control, ContentType=WindowsRuntime]
    $manager = Await ($sessionManager::RequestAsync()) $sessionManager
} catch {
    Send (Empty 'Windows media controls unavailable')
    exit 1
}

# Spotify's session: the one named, else the current one when it is Spotify's, else any of Spotify's.
function Find-Session([string]$source) {
    $sessions = @($manager.GetSessions() | Where-Object { $_.SourceAppUserModelId -like '*spotify*' })
    $named = $sessions | Where-Object { $source -and $_.SourceAppUserModelId -eq $source } | Select-Object -First 1
    if ($named) { return $named }
    $current = $manager.GetCurrentSession()
    if ($current -and $current.SourceAppUserModelId -like '*spotify*') { return $current }
    $sessions | Select-Object -First 1
}

$artKey = $null
$artData = ''
# The cover, encoded once a track: scaled to fit 128x128 (smaller if the text passes 100000 characters).
function Get-Artwork([string]$source, $properties) {
    $key = "$source|$($properties.Title)|$($properties.Artist)|$($properties.AlbumTitle)"
    if ($key -eq $script:artKey) { return $script:artData }
    $data = ''
    if ($properties.Thumbnail) {
        try {
            $stream = Await ($properties.Thumbnail.OpenReadAsync()) ([Windows.Storage.Streams.IRandomAccessStreamWithContentType])
            $read = [System.IO.WindowsRuntimeStreamExtensions]::AsStreamForRead($stream)
            $image = [System.Drawing.Image]::FromStream($read)
            foreach ($size in 128, 96, 64) {
                $scale = [Math]::Min(1.0, $size / [Math]::Max($image.Width, $image.Height))
                $width = [Math]::Max(1, [int][Math]::Round($image.Width * $scale))
                $height = [Math]::Max(1, [int][Math]::Round($image.Height * $scale))
                $bitmap = New-Object System.Drawing.Bitmap $width, $height
                $graphics = [System.Drawing.Graphics]::FromImage($bitmap)
                $graphics.InterpolationMode = [System.Drawing.Drawing2D.InterpolationMode]::HighQualityBicubic
                $graphics.DrawImage($image, 0, 0, $width, $height)
                $graphics.Dispose()
                $png = New-Object System.IO.MemoryStream
                $bitmap.Save($png, [System.Drawing.Imaging.ImageFormat]::Png)
                $bitmap.Dispose()
                $data = [Convert]::ToBase64String($png.ToArray())
                if ($data.Length -le 100000) { break }
                $data = ''
            }
            $image.Dispose()
            $read.Dispose()
        } catch { $data = '' }
        # Spotify may publish the cover after the title: without one, it is asked for again on the next read.
        $script:artKey = $key
    }
    $script:artData = $data
    $data
}

function Read-State {
    $session = Find-Session ''
    if (-not $session) { return Empty 'Open Spotify on Windows' }
    $properties = Await ($session.TryGetMediaPropertiesAsync()) ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionMediaProperties])
    $playback = $session.GetPlaybackInfo()
    $timeline = $session.GetTimelineProperties()
    $playing = $playback.PlaybackStatus -eq [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionPlaybackStatus]::Playing
    $duration = [long][Math]::Max(0, ($timeline.EndTime - $timeline.StartTime).TotalMilliseconds)
    $position = [long]($timeline.Position - $timeline.StartTime).TotalMilliseconds
    # The position is as of the session's last update: while playing, add the time since.
    if ($playing -and $timeline.LastUpdatedTime.Year -gt 2000) { $position += [long]([DateTimeOffset]::Now - $timeline.LastUpdatedTime).TotalMilliseconds }
    $title = "$($properties.Title)"
    [ordered]@{
        available = $true
        source = "$($session.SourceAppUserModelId)"
        title = $title
        artist = "$($properties.Artist)"
        album = "$($properties.AlbumTitle)"
        playing = [bool]$playing
        position = [long][Math]::Max(0, [Math]::Min($position, $duration))
        duration = $duration
        toggle = [bool]$playback.Controls.IsPlayPauseToggleEnabled
        previous = [bool]$playback.Controls.IsPreviousEnabled
        next = [bool]$playback.Controls.IsNextEnabled
        message = $(if ($title) { '' } else { 'Nothing is playing in Spotify' })
        artwork = Get-Artwork "$($session.SourceAppUserModelId)" $properties
    }
}

function Send-Command([string]$line) {
    $command = ''
    $applied = $false
    try {
        $request = $line | ConvertFrom-Json
        $command = "$($request.command)"
        $session = Find-Session "$($request.source)"
        if ($session) {
            $operation = switch ($command) {
                'toggle' { $session.TryTogglePlayPauseAsync() }
                'previous' { $session.TrySkipPreviousAsync() }
                'next' { $session.TrySkipNextAsync() }
            }
            if ($operation) { $applied = [bool](Await $operation ([bool])) }
        }
    } catch { $applied = $false }
    if (-not $applied) { Send ([ordered]@{ message = "Spotify could not apply $command" }) }
}

$stdin = New-Object System.IO.StreamReader -ArgumentList @([Console]::OpenStandardInput(), $utf8)
$pending = $stdin.ReadLineAsync()
$due = [DateTime]::MinValue
while ($true) {
    if ($pending.IsCompleted) {
        $line = $(if ($pending.IsFaulted) { $null } else { $pending.Result })
        if ($null -eq $line) { break }
        if ($line.Trim()) { Send-Command $line }
        $pending = $stdin.ReadLineAsync()
        # Show the command's effect once Spotify has taken it.
        $due = [DateTime]::UtcNow.AddMilliseconds(300)
    }
    if ([DateTime]::UtcNow -ge $due) {
        try { $state = Read-State } catch { $state = Empty 'Spotify media unavailable' }
        Send $state
        $due = [DateTime]::UtcNow.AddMilliseconds(1000)
    }
    Start-Sleep -Milliseconds 50
}
